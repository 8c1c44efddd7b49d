package rs.weather.radar.tile.image;

import g.f.b.k_2;

import rs.weather.radar.tile.TileCoordinates;

/**
 * The tiles under a region's corners. TileMath stores the tile of the north-east point in
 * northEast and the tile of the south-west point in southWest.
 */
public final class TileCorners {

    private final TileCoordinates northEast;

    private final TileCoordinates southWest;

    public final TileCoordinates getNorthEast() {
        return this.northEast;
    }

    public final TileCoordinates getSouthWest() {
        return this.southWest;
    }

    public TileCorners(TileCoordinates northEastTile, TileCoordinates southWestTile
    ) {

        k_2.b(northEastTile, "northEastTile");
        k_2.b(southWestTile, "southWestTile");

        this.northEast = northEastTile;
        this.southWest = southWestTile;
    }

}
