/*
 * Classifies a tile's loading state for display, splitting loaded tiles by whether the request
 * asked for high resolution.
 */
package rs.weather.radar.tile;

import kotlin.NoWhenBranchMatchedException;

import rs.weather.radar.tile.cache2.TileData;

public enum TileState {
    DEFAULT,
    LOADING,
    ERROR,
    LOADED_LOW_RES,
    LOADED_HIGH_RES
    ;

    public final boolean isLoaded() {
        return this == LOADED_LOW_RES || this == LOADED_HIGH_RES;
    }

    public final boolean isError() {
        return this == ERROR;
    }

    public static final class TileStateCompanion {
        private TileStateCompanion () {

        }

        /**
         * Maps the raw state of TileData to a TileState. A loaded tile becomes LOADED_HIGH_RES
         * only when its params had highRes set, as RadarTileProvider does at the base zoom. Any
         * state value not listed throws.
         */
        final public TileState stateOf (TileData tileData) {
            switch (tileData.state) {
            case STATE_DEFAULT:
                return DEFAULT;
            case STATE_ERROR:
                return ERROR;
            case STATE_LOADED:
                return tileData.params.getHighRes() ? LOADED_HIGH_RES : LOADED_LOW_RES;
            case STATE_LOADING:
                return LOADING;

                default: throw new NoWhenBranchMatchedException();
            }
        }
    }

    public static final TileStateCompanion companion = new TileStateCompanion();
}
