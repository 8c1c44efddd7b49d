/*
 * Keeps the load state of each radar tile in a map keyed by a string built from the tile's
 * parameters. Tiles that were never set read as DEFAULT, and setState refuses a fixed set of
 * transitions out of the two loaded states.
 */
package rs.weather.radar.tile;

import java.util.HashMap;

import rs.lib.core.BuildFlags;
import rs.lib.core.ErrorReporter;
import rs.weather.radar.logging.Logger;

public final class TileStateRegistry {
    private final HashMap<String, TileState> tileStates = new HashMap<>();

    /**
     * Setting the state already held does nothing and logs nothing. Each real change is logged
     * before it is validated, so rejected changes appear in the log too. Moves from LOADED_LOW_RES
     * to LOADING or to LOADED_HIGH_RES are accepted.
     */
    public final void setState(TileParams tileParams, TileState tileState) {
        String key = createKey(tileParams);
        TileState oldState = this.tileStates.get(key);
        if (oldState == null) {
            oldState = TileState.DEFAULT;
        }
        if (oldState != tileState) {
            StringBuilder sb = new StringBuilder();
            sb.append("setState: ");
            sb.append(tileParams);
            sb.append("  ");
            sb.append(oldState);
            sb.append(" -> ");
            sb.append(tileState);
            Logger.logInfo("YoRadar::TileStateRegistry", sb.toString());
            String message = "Invalid state change " + oldState + " -> " + tileState;
            // A loaded tile may not fall back to a lower state
            boolean isInvalid = (oldState == TileState.LOADED_HIGH_RES && tileState == TileState.LOADING)
                    || (oldState == TileState.LOADED_HIGH_RES && tileState == TileState.LOADED_LOW_RES)
                    || (oldState == TileState.LOADED_HIGH_RES && tileState == TileState.DEFAULT)
                    || (oldState == TileState.LOADED_LOW_RES && tileState == TileState.DEFAULT)
                    || (oldState == TileState.LOADED_LOW_RES && tileState == TileState.ERROR)
                    || (oldState == TileState.LOADED_HIGH_RES && tileState == TileState.ERROR);
            if (isInvalid) {
                // Debug builds throw; other builds report the error and keep the old state stored.
                if (BuildFlags.debug) {
                    throw new IllegalStateException(message);
                }
                ErrorReporter.instance.report(new IllegalStateException(message));
                return;
            }
            this.tileStates.put(key, tileState);
        }
    }

    public final TileState getState(TileParams tileParams) {
        TileState tileState = this.tileStates.get(createKey(tileParams));
        return tileState != null ? tileState : TileState.DEFAULT;
    }

    private final String createKey(TileParams p) {
        // The key combines x, y, zoom, the time moment's string form and the layer code, so the
        // same tile at another time or on another layer is tracked separately.
        return p.getX() + ", " + p.getY() + ", " + p.getZoom() + ", " + p.getTimeMoment() + ", " + p.getApi().getCode();
    }
}
