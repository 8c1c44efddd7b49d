/*
 * Serves tile bytes to the map overlay for one fixed radar frame and layer by asking the
 * TileRepository. For each x, y and zoom it builds TileParams and flags it high-resolution when
 * zoom equals the repository's base zoom. It then returns the tile's data, or null when nothing
 * was loaded. Repository errors are logged remotely and turned into null.
 */
package rs.weather.radar.tile;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rs.lib.core.BuildFlags;
import rs.lib.map.tile.overlay.TileSource;
import rs.weather.radar.logging.Logger;
import rs.weather.radar.tile.cache2.TileData;
import rs.weather.radar.tile.cache2.TileRepository;

public final class RadarTileProvider implements TileSource {
    private final TileRepository tileRepository;
    private final RadarFrame timeMoment;
    private final RadarLayer api;
    private Function1<? super Throwable, Unit> errorHandler;

    public RadarTileProvider(TileRepository myTileRepository, RadarFrame myTimeMoment, RadarLayer myApi) {
        tileRepository = myTileRepository;
        timeMoment = myTimeMoment;
        api = myApi;
    }

    @Override
    public byte[] getTile (int x, int y, int zoom) {
        TileParams params = new TileParams(x, y, zoom, timeMoment, api);

        // Example: with a base zoom of 5, a request at zoom 5 is high-res and one at zoom 6 is
        // not.
        if (tileRepository.getBaseZoom() == zoom) {
            params.setHighRes(true);
        }

        final TileData tileData = loadTile(params);
        if (tileData == null) {
            Logger.INSTANCE.logRemote("NewRadarTileProvider",
                    "getTile: tile data empty for %s", params);
            return null;
        }

        return tileData.data;
    }

    private final TileData loadTile (TileParams params) {
        try {
            return tileRepository.getTile(params);
        } catch (Throwable t) {
            Logger.INSTANCE.logRemote("NewRadarTileProvider",
                    "getTile: --ERROR--: " + t);

            // In debug builds with a handler registered, the failure is rethrown, wrapped, so that
            // it surfaces; otherwise the method falls through to null.
            if (BuildFlags.debug && errorHandler != null) {
                throw new RuntimeException("CRASH from TileProvider.getTile", t);
            }
        }

        return null;
    }

    public void setErrorHandler (Function1<? super Throwable, Unit> handler) {
        errorHandler = handler;
    }

    public static final class RadarTileProviderCompanion {
        private RadarTileProviderCompanion () {

        }
    }

    public static final RadarTileProviderCompanion Companion = new RadarTileProviderCompanion ();
}
