/*
 * Tracks which tiles of one overlay are still loading and decides when the overlay's cached tiles
 * must be redrawn. Callers register each request with addTileParams and clear it with
 * removeTileParams. A tile finishing after the overlay was first shown sets needsReset, and the
 * next show makes the overlay visible and clears its tile cache. Pending tiles are keyed by x, y
 * and zoom only, so requests for the same tile in different frames share one entry.
 */
package rs.weather.radar.tile;

import java.util.HashMap;
import java.util.Map;

import rs.lib.map.common.overlay.ITileOverlay;
import rs.weather.radar.logging.Logger;

public final class TileOverlayWrapper {

    private final ITileOverlay tileOverlay;
    private final Map<String, TileParams> loadingTiles;
    private boolean needsReset;
    private boolean shownOnce;
    private boolean allTilesLoaded;


    public TileOverlayWrapper(ITileOverlay tileOverlay) {
        this.tileOverlay = tileOverlay;
        loadingTiles = new HashMap();
    }

    /**
     * Removes the overlay itself, not only its cached tiles; reset is the method that clears the
     * tile cache.
     */
    public final void clearCache () {
        tileOverlay.remove();
    }

    public final void addTileParams (TileParams params) {
        loadingTiles.put(companion.tileKey(params), params);
        allTilesLoaded = false;
    }

    public final void removeTileParams (TileParams tileParams) {
        // Captured before removal, so that removing the last pending tile still counts as a load
        // that needs a redraw.
        final boolean hadPendingTiles = !loadingTiles.isEmpty();

        loadingTiles.remove(companion.tileKey(tileParams));
        if (loadingTiles.isEmpty() && !allTilesLoaded) {
            allTilesLoaded = true;
        }

        // Example: after the first show, with one tile pending, removing it sets allTilesLoaded
        // and needsReset, so the next show clears the overlay cache.
        if (shownOnce && hadPendingTiles) {
            needsReset = true;
        }
    }

    public final void show () {
        boolean needsReset = this.needsReset;

        boolean isVisible = isVisible();
        Logger.logDebug("YoRadar::TileOverlayWrapper", "show: visible=" + isVisible + ", needsReset=" + needsReset);
        if (!isVisible) {
            setVisible(true);
            shownOnce = true;
        }

        if (needsReset) {
            reset();
        }
    }

    public final void reset () {
        Logger.logDebug("YoRadar::TileOverlayWrapper", "reset");

        tileOverlay.clearTileCache();
        needsReset = false;
    }

    public final boolean hasTiles () {
        return !loadingTiles.isEmpty();
    }

    public final boolean isVisible () {
        return tileOverlay.isVisible();
    }

    public final void setVisible (boolean visible) {
        if (tileOverlay.isVisible() != visible) {
            tileOverlay.setVisible(visible);
        }
    }

    public final void setAllTilesLoaded (boolean allTilesLoaded) {
        this.allTilesLoaded = allTilesLoaded;
    }

    public final boolean getAllTilesLoaded () {
        return allTilesLoaded;
    }

    public final boolean getShownOnce () {
        return shownOnce;
    }

    public static final class TileOverlayWrapperCompanion {
        private TileOverlayWrapperCompanion () {

        }

        public final String tileKey (TileParams tileParams) {
            return tileParams.getX() + "_" + tileParams.getY() + "_" + tileParams.getZoom();
        }
    }

    public static final TileOverlayWrapperCompanion companion = new TileOverlayWrapperCompanion();
}
