/*
 * Holds one tile's params, image bytes and load state, and isLoading, isLoaded and isError read
 * that state. The two-argument constructor marks the tile as loaded. All fields are public and
 * mutable, so callers can change state or data after construction. timestamp is never set here and
 * stays 0 unless a caller assigns it.
 */
package rs.weather.radar.tile.cache2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.weather.radar.tile.TileParams;

public final class TileData {

    public TileState state;

    public TileParams params;

    public byte[] data;

    public long timestamp;

    public TileData(TileParams tileParams, TileState state, byte[] data) {

        Intrinsics.checkParameterIsNotNull(tileParams, "tileParams");
        Intrinsics.checkParameterIsNotNull(state, "state");
        Intrinsics.checkParameterIsNotNull(data, "data");

        // The state set here is overwritten three lines later, so the object ends with the state
        // that was passed in.
        this.state = TileState.STATE_DEFAULT;
        this.params = tileParams;
        this.data = data;
        this.state = state;
    }

    public TileData(TileParams tileParams, byte[] data) {

        this(tileParams, TileState.STATE_LOADED, data);

        Intrinsics.checkParameterIsNotNull(tileParams, "tileParams");
        Intrinsics.checkParameterIsNotNull(data, "data");
    }

    @Override
    public String toString() {
        return "param=" + this.params + ",state=" + this.state + ",size=" + this.data.length;
    }

    public static final Companion COMPANION = new Companion(null);

    /**
     * This is a mutable static; TileRenderer uses it as the pixel width and height of cropped and
     * merged tiles, so changing it affects every such tile produced afterwards.
     */
    public static int TILE_SIZE = 256;

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }

    public boolean isLoading() {
        return state == TileState.STATE_LOADING;
    }

    public boolean isLoaded() {
        return state == TileState.STATE_LOADED;
    }

    public boolean isError() {
        return state == TileState.STATE_ERROR;
    }
}
