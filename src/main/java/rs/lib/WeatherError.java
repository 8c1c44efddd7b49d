package rs.lib;

/**
 * Why a task failed: id names the kind of failure (for a thrown exception, its class name),
 * message is the text for the user, detail is extra text for the log.
 */
public class WeatherError {
    public String id;
    public String message;
    public String detail;

    public WeatherError(String id, String message) {
        this(id, message, null);
    }

    public WeatherError(String id, String message, String detail) {
        this.id = id;
        this.message = message;
        this.detail = detail;
    }

    public WeatherError(WeatherError source) {
        this(source.id, source.message, source.detail);
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "id=" + id + ", message=" + message + (detail == null ? "" : ", detail=" + detail);
    }
}
