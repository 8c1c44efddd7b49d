package rs.lib.unit;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * The unit system the app shows values in: METRIC (Celsius) or US (Fahrenheit). onChange is
 * dispatched when it changes.
 */
public final class Units {
    public static final String METRIC = "metric";
    public static final String US = "us";
    private static final Units instance = new Units();

    public final Signal<Event> onChange = new Signal<>();
    private String system = METRIC;

    private Units() {
    }

    public static Units getInstance() {
        return instance;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String value) {
        if (system.equals(value)) {
            return;
        }
        system = value;
        onChange.dispatch(null);
    }

    /**
     * A temperature in Celsius, in the unit of the system.
     */
    public float temperature(float celsius) {
        return US.equals(system) ? celsius * 9 / 5 + 32 : celsius;
    }
}
