/*
 * Holds shared tile pixel sizes as static fields.
 */
package rs.weather.radar;

public final class TileSizes {

    public static final TileSizes INSTANCE = new TileSizes();

    private static int baseTileSize = 256;

    public static int tileSize = baseTileSize;

    /**
     * Computed once at class load as 256 / 4 = 64, so later changes to tileSize do not update it.
     */
    public static int tileSizeSmall = tileSize / 4;

    private TileSizes() {

    }

}
