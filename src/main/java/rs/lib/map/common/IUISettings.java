package rs.lib.map.common;

/**
 * The map's own on-screen controls and gestures.
 */
public interface IUISettings {
    void setZoomControlsEnabled(boolean enabled);

    void setRotateGesturesEnabled(boolean enabled);
}
