/*
 * Converts a map tile's x, y and zoom into an on-screen rectangle. TileMath supplies the tile's
 * geographic bounds, the map projection turns the north-west and south-east corners into screen
 * points, and the result is shrunk on every side by the small tile size. The class holds no state,
 * so one shared instance serves all callers.
 */
package yo.radar.view;

import android.graphics.Point;
import android.graphics.RectF;

import rs.lib.android.map.projection.MapProjection;
import rs.lib.l.astro.GeoPoint;

import rs.weather.radar.TileSizes;
import rs.weather.radar.tile.TileCoordinates;
import rs.weather.radar.tile.image.TileMath;

public final class TileRectCalculator {

    public static final TileRectCalculator INSTANCE = new TileRectCalculator();

    private TileRectCalculator() {
    }

    public final RectF tileRect(MapProjection mapProjection, TileCoordinates tileParams) {
        TileMath.GeoBounds bounds = TileMath.boundsOfTile(
                tileParams.getX(),
                tileParams.getY(),
                tileParams.getZoom()
        );
        Point pointL = mapProjection.toScreenLocation(new GeoPoint(bounds.getNorth(), bounds.getWest()));
        Point pointR = mapProjection.toScreenLocation(new GeoPoint(bounds.getSouth(), bounds.getEast()));
        // The margin is added to the north-west corner and subtracted from the south-east one, so
        // each edge moves inward only while the north-west corner projects above and left of the
        // south-east one.
        int margin = TileSizes.tileSizeSmall;
        return new RectF(
                (float) pointL.x + margin,
                (float) pointL.y + margin,
                (float) pointR.x - margin,
                (float) pointR.y - margin
        );
    }
}
