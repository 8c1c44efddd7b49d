/*
 * Maps a code to its Region by exact, case-sensitive match, falling back to OTHER, including for
 * null.
 */
package rs.weather.radar.tile;

public final class RegionParser {

    public static final Region fromCode (String value) {
        for (Region region : Region.values()) {
            if (region.getCode().equals(value)) {

                return region;
            }
        }

        return Region.OTHER;
    }
}
