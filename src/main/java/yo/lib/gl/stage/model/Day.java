package yo.lib.gl.stage.model;

/**
 * The day a stage shows: its season ("spring", "summer", "autumn", "winter").
 */
public class Day {
    private String seasonId;

    public String getSeasonId() {
        return seasonId;
    }

    void setSeasonId(String value) {
        seasonId = value;
    }
}
