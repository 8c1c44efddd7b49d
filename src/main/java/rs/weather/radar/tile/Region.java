/*
 * Regions the radar code tells apart, each with the short lowercase code that RegionParser
 * matches.
 */
package rs.weather.radar.tile;

public enum Region {
    CANADA("canada"),
    UNITED_STATES("usa"),
    EU("eu"),
    JAPAN("jp"),
    AUSTRALIA("au"),
    OTHER("other"),
    ;

    private final String code;

    Region(String code) {
        this.code =code;
    }

    final public String getCode() {
        return code;
    }
}
