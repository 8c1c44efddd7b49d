/*
 * Pairs a tile's coordinates, time moment and layer, copied from an existing TileParams, with a
 * TileState.
 */
package rs.weather.radar.tile;

import rs.weather.radar.tile.cache2.TileState;

public final class StatefulTileParams extends TileParams {
    private TileState state;

    public StatefulTileParams(TileParams tileParams, TileState state) {
        super(tileParams.getCoords(), tileParams.getTimeMoment(), tileParams.getApi());
        this.state = TileState.STATE_DEFAULT;
        this.state = state;
    }

    public final TileState getState() {
        return this.state;
    }

    /**
     * Shows the tile's x and y, its state and the time moment's label.
     */
    @Override // rs.weather.radar.tile.TileParams
    public String toString() {
        return "x=" + getX() + ", y=" + getY() + ", state=" + this.state + ", period=" + getTimeMoment().getLabel();
    }
}
