package yo.lib.gl.stage.model;

/**
 * The day a stage shows: its season ("spring", "summer", "autumn", "winter") and its date.
 */
public class Day {
    /**
     * The notable dates by id: 2 is St Valentine's day, 14 February.
     */
    private static final int[][] NOTABLE_DATES = {null, null, {2, 14}};

    private String seasonId;
    private int month;
    private int dayOfMonth;

    public String getSeasonId() {
        return seasonId;
    }

    void setSeasonId(String value) {
        seasonId = value;
    }

    /**
     * 1 to 12.
     */
    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    void setDate(int month, int dayOfMonth) {
        this.month = month;
        this.dayOfMonth = dayOfMonth;
    }

    public boolean isNotableDate(int id) {
        int[] date = id >= 0 && id < NOTABLE_DATES.length ? NOTABLE_DATES[id] : null;
        return date != null && date[0] == month && date[1] == dayOfMonth;
    }
}
