/*
 * Immutable pair of tile coordinates for the north-east and south-west corners of a map region, as
 * built by TileMath.cornersOfRegion; the constructor rejects null for both.
 */
package rs.weather.radar.tile.image;

import kotlin.jvm.internal.Intrinsics;

import rs.weather.radar.tile.TileCoordinates;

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

        Intrinsics.checkParameterIsNotNull(northEastTile, "northEastTile");
        Intrinsics.checkParameterIsNotNull(southWestTile, "southWestTile");

        this.northEast = northEastTile;
        this.southWest = southWestTile;
    }

}
