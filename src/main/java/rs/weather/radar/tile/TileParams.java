/*
 * Describes one radar tile request: its coordinates, the frame in time, the layer, and whether
 * high resolution is wanted. Equality uses the coordinates and frame only, and the hash uses the
 * coordinates only. Two requests for the same tile and frame are therefore equal even when their
 * layer or highRes differ.
 */
package rs.weather.radar.tile;

import java.util.Objects;

public class TileParams {
    private final TileCoordinates coords;
    private final RadarFrame timeMoment;
    private final RadarLayer api;
    private boolean highRes;

    /**
     * Builds new coordinates, shares the frame and layer objects, and copies the mutable highRes
     * flag, so setting the flag on either object leaves the other unchanged.
     */
    public TileParams(TileParams params) {
        this(params.getX(), params.getY(), params.getZoom(), params.timeMoment, params.api);
        highRes = params.highRes;
    }

    public TileParams(int x, int y, int zoom, RadarFrame currentTimeMoment, RadarLayer api) {
        this(new TileCoordinates(x, y, zoom), currentTimeMoment, api);
    }

    public TileParams(TileCoordinates baseTileParams, RadarFrame timeMoment, RadarLayer api) {
        coords = baseTileParams;
        this.timeMoment = timeMoment;
        this.api = api;
    }

    public final TileCoordinates getCoords() {
        return coords;
    }

    public final RadarFrame getTimeMoment() {
        return timeMoment;
    }

    public final RadarLayer getApi() {
        return api;
    }

    public final int getX () {
        return coords.getX();
    }

    public final int getY () {
        return coords.getY();
    }

    public final int getZoom () {
        return coords.getZoom();
    }

    public final void setHighRes (boolean x) {
        highRes = x;
    }

    public final boolean getHighRes () {
        return highRes;
    }

    @Override
    public int hashCode () {
        return coords.hashCode();
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TileParams)) {
            return false;
        } else {
            TileParams params = (TileParams) o;
            return Objects.equals(coords, params.coords) && Objects.equals(timeMoment, params.timeMoment);
        }
    }

    /**
     * Needs a non-null frame and layer, since the frame's label and the layer's code are read.
     */
    public String toString () {
        return coords + ", period=" + timeMoment.getLabel() + ", highRes=" +
                highRes + ", layerId=" + api.getCode();
    }
}
