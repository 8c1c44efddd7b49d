package rs.lib.map.common.overlay;

/**
 * A tile overlay on a map. clearTileCache makes the map ask its tile source again for the tiles it
 * shows; remove takes the overlay off the map.
 */
public interface ITileOverlay {
    boolean isVisible();

    void setVisible(boolean visible);

    void remove();

    void clearTileCache();
}
