package rs.lib.map.api;

import rs.lib.l.astro.GeoPoint;

/**
 * A marker to put on a map: an icon (a drawable id) at a position, drawn with an alpha.
 */
public final class MapMarker {
    private final int iconResId;
    private final GeoPoint position;
    private final float alpha;

    public MapMarker(int iconResId, GeoPoint position, float alpha) {
        this.iconResId = iconResId;
        this.position = position;
        this.alpha = alpha;
    }

    public int getIconResId() {
        return iconResId;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public float getAlpha() {
        return alpha;
    }
}
