/*
 * Task whose value is a tile's byte array for fixed params, which the constructor requires to be
 * non-null. toString reports the params, the done flag and whether the value holds at least one
 * byte; an empty array prints "hasData=false".
 */
package rs.weather.radar.tile.task;

import kotlin.jvm.internal.Intrinsics;

import rs.weather.radar.tile.TileParams;

public abstract class TileParamTask extends TileLoadTask<byte[]> {

    private final TileParams params;

    public TileParamTask(TileParams tileParams) {
        Intrinsics.checkParameterIsNotNull(tileParams, "tileParams");
        this.params = tileParams;
    }

    public final TileParams getParams() {
        return params;
    }

    @Override
    public String toString() {
        boolean hasData = getValue() != null && getValue().length != 0;

        return params + ", success=" + this.isDone() + ", hasData=" + hasData;
    }
}
