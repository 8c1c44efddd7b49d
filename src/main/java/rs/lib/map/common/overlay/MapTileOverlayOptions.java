package rs.lib.map.common.overlay;

import rs.lib.map.tile.overlay.TileSource;

/**
 * What a tile overlay is made of: the source of its tiles, its transparency (0 opaque, 1
 * invisible) and whether it starts visible.
 */
public final class MapTileOverlayOptions {
    private final TileSource tileProvider;
    private final float transparency;
    private final boolean visible;

    public MapTileOverlayOptions(TileSource tileProvider, float transparency, boolean visible) {
        this.tileProvider = tileProvider;
        this.transparency = transparency;
        this.visible = visible;
    }

    public TileSource getTileProvider() {
        return tileProvider;
    }

    public float getTransparency() {
        return transparency;
    }

    public boolean isVisible() {
        return visible;
    }
}
