/*
 * Derives tiles at a deeper zoom from a tile at a shallower zoom. paramsAtZoom maps requested
 * params to the ancestor tile at a given zoom. transformTile cuts the matching sub-square out of
 * that ancestor's image and scales it back to full size. Companion.subdivide goes the other way
 * and lists every descendant of a tile at a deeper zoom. The time moment and api of the input
 * params are carried over unchanged in each case.
 */
package rs.weather.radar.tile.cache2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import rs.weather.radar.tile.TileParams;
import rs.weather.radar.tile.image.TileRenderer;

public final class TileScaler implements TileTransform {

    public static final Companion COMPANION = new Companion(null);

    @Override
    public TileData transformTile(
            TileParams targetParams, TileData sourceTile
    ) throws Throwable {
        Intrinsics.checkParameterIsNotNull(targetParams, "targetParams");
        Intrinsics.checkParameterIsNotNull(sourceTile, "sourceTile");

        int sourceZoom = sourceTile.params.getZoom();
        int targetZoom = targetParams.getZoom();

        // An equal zoom passes and gives scale 1, so the whole source image is re-encoded at full
        // size.
        if (!(targetZoom >= sourceZoom && targetZoom >= 1)) {
            throw new IllegalStateException("Invalid target zoom level");
        } else {
            // scale is the number of target tiles along one side of the source tile. Example:
            // source zoom 3 and target zoom 5 give scale 4 and a 64-pixel square, since squareSize
            // assumes a 256-pixel source image.
            int scale = 1 << targetZoom - sourceZoom;
            int squareSize = 256 / scale;
            // x - x / scale * scale is x mod scale for non-negative x. Example: x=13 with scale 4
            // gives 13 - 12 = 1, the second column of squares in the source image.
            int nestedX = targetParams.getX() - targetParams.getX() / scale * scale;
            int nestedY = targetParams.getY() - targetParams.getY() / scale * scale;
            byte[] resultData = TileRenderer.INSTANCE.cropAndScale(sourceTile.data, nestedX, nestedY, squareSize);

            return new TileData(targetParams, resultData);
        }
    }

    @Override
    public TileParams paramsAtZoom(TileParams requestedParams, int zoom) {
        Intrinsics.checkParameterIsNotNull(requestedParams, "params");

        // Example: params (13, 6) at zoom 5 mapped to zoom 3 give scale 4 and ancestor (3, 1),
        // since integer division drops the position inside the ancestor.
        int scale = 1 << requestedParams.getZoom() - zoom;
        int x = requestedParams.getX() / scale;
        int y = requestedParams.getY() / scale;

        return new TileParams(x, y, zoom, requestedParams.getTimeMoment(), requestedParams.getApi());
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final List<TileParams> subdivide(
                TileParams sourceParams, int zoom
        ) throws Throwable {
            Intrinsics.checkParameterIsNotNull(sourceParams, "sourceParams");

            // A target zoom shallower than the source is rejected with an Error rather than an
            // exception.
            if (sourceParams.getZoom() > zoom) {
                throw new Error("Not supported");
            }

            if (sourceParams.getZoom() == zoom) {

                // The list holds a new TileParams built from sourceParams, so it is not the same
                // object as the one passed in.
                return CollectionsKt.listOf(new TileParams(sourceParams));

            } else {
                int scale = 1 << zoom - sourceParams.getZoom();

                List<TileParams> resultList = new ArrayList<>(scale * scale);

                // Descendants fill a scale-by-scale block that starts at the parent's coordinates
                // times scale. Example: parent (3, 1) at zoom 3 subdivided to zoom 4 gives x 6..7
                // and y 2..3, which is four params listed with x in the outer loop and y in the
                // inner loop.
                int startX = sourceParams.getX() * scale;
                int endX = startX + scale;

                int startY = sourceParams.getY() * scale;
                int endY = startY + scale;

                for (int x = startX; x < endX; ++x) {
                    for (int y = startY; y < endY; ++y) {

                        TileParams params = new TileParams(
                                x, y, zoom, sourceParams.getTimeMoment(), sourceParams.getApi()
                        );

                        resultList.add(params);
                    }
                }

                return resultList;
            }
        }

    }
}
