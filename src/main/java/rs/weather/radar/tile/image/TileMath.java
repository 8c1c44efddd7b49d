/*
 * Converts between latitude/longitude and slippy-map tile indices at a given zoom, using the Web
 * Mercator formulas. boundsOfTile turns a tile into its edge coordinates, and latLonToTile goes
 * the other way, clamping the result to the grid. cornersOfRegion applies latLonToTile to a
 * region's two corners. findTileAt scans the tiles between those corners and tests each one with
 * containsPoint until one holds the point.
 */
package rs.weather.radar.tile.image;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.l.astro.GeoPoint;
import rs.weather.radar.tile.TileCoordinates;

public final class TileMath {

    public static final TileMath INSTANCE = new TileMath();

    private TileMath() {
    }

    /**
     * The cast truncates toward zero, so 2.9f becomes 2 and -0.5f becomes 0.
     */
    public static final int toInt(float value) {
        return (int)value;
    }

    /**
     * Mutable holder of a tile's edges in degrees; all four edges are 0.0 until set.
     */
    public static final class GeoBounds {

        private double north;
        private double south;
        private double east;
        private double west;

        public final double getNorth() {
            return this.north;
        }

        public final void setNorth(double value) {
            this.north = value;
        }

        public final double getSouth() {
            return this.south;
        }

        public final void setSouth(double value) {
            this.south = value;
        }

        public final double getEast() {
            return this.east;
        }

        public final void setEast(double value) {
            this.east = value;
        }

        public final double getWest() {
            return this.west;
        }

        public final void setWest(double value) {
            this.west = value;
        }
    }

    public static final GeoBounds boundsOfTile( int tileX, int tileY, int zoom) {

        GeoBounds bounds = new GeoBounds();

        bounds.setNorth( INSTANCE.tileToLatitude(tileY, zoom));
        // The south edge is computed as the north edge of the next row, and the east edge as the
        // west edge of the next column, so adjacent tiles share their edges exactly.
        bounds.setSouth( INSTANCE.tileToLatitude(tileY + 1, zoom));
        bounds.setWest( INSTANCE.tileToLongitude(tileX, zoom));
        bounds.setEast( INSTANCE.tileToLongitude(tileX + 1, zoom));

        return bounds;
    }

    private final double tileToLongitude(int tileX, int zoom) {
        double n = Math.pow(2.0, zoom);

        // Example: tileX 2 at zoom 2 gives 2 / 4 * 360 - 180 = 0, the prime meridian; tileX 4 at
        // zoom 2, the right edge of the last column, gives 180.
        return (double)tileX / n * (double)360 - (double)180;
    }

    private final double tileToLatitude(int tileY, int zoom) {
        // n runs from π at tileY 0 down to -π at tileY 2^zoom, which maps to about 85.05° north
        // and 85.05° south. Example: tileY 1 at zoom 1 makes n 0, so the latitude is 0.
        double n = Math.PI - 2 * Math.PI * (double)tileY / Math.pow(2, zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private final TileCoordinates latLonToTile(double lat, double lon, int zoom) {

        int x = (int) Math.floor((lon + (double)180) / (double)360 * (double)(1 << zoom));
        // Example: latitude 0 and longitude 0 at zoom 1 give x = 180 / 360 * 2 = 1 and y = (1 - 0)
        // / 2 * 2 = 1, the south-eastern quarter of the grid.
        int y = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (double)(1 << zoom));

        // Clamping keeps both indices within 0 .. 2^zoom - 1. Longitude 180 would give x = 2^zoom,
        // and latitudes beyond the Mercator limit give rows outside the grid.
        if (x < 0) {
            x = 0;
        }

        if (x >= 1 << zoom) {
            x = (1 << zoom) - 1;
        }

        if (y < 0) {
            y = 0;
        }

        if (y >= 1 << zoom) {
            y = (1 << zoom) - 1;
        }

        return new TileCoordinates(x, y, zoom);
    }

    /**
     * x runs from the south-west tile's x to the north-east tile's x, and y from the north-east
     * tile's y to the south-west tile's y. Both ends are included. An axis whose start exceeds its
     * end is not scanned, and the result is then null.
     */
    public static final TileCoordinates findTileAt(GeoPoint geoPoint, rs.lib.map.api.GeoBounds visibleRegion, int zoom) {
        Intrinsics.checkParameterIsNotNull((Object)geoPoint, "geoPoint");
        Intrinsics.checkParameterIsNotNull((Object)visibleRegion, "visibleRegion");

        // The north-east corner has the largest x and smallest y, and the south-west corner the
        // smallest x and largest y. The scan therefore runs west to east and north to south, with
        // the north-east tile held in topLeft.
        TileCorners corners = cornersOfRegion(visibleRegion, zoom);

        TileCoordinates topLeft = corners.getNorthEast();
        TileCoordinates botomRight = corners.getSouthWest();

        int startX = botomRight.getX();
        int endX = topLeft.getX();

        // For instance, a region spanning the 180° meridian maps its western corner to a larger x
        // than its eastern one.
        if (startX <= endX) {
            int x = startX;

            while(true) {

                int startY = topLeft.getY();
                int endY = botomRight.getY();

                if (startY <= endY) {
                    int y = startY;

                    while(true) {

                        if (INSTANCE.containsPoint(geoPoint, x, y, zoom)) {
                            return new TileCoordinates(x, y, zoom);
                        }

                        // Checking for the end before incrementing keeps endY inclusive and never
                        // steps past it.
                        if (y == endY) {
                            break;
                        }

                        ++y;
                    }
                }

                if (x == endX) {
                    break;
                }

                ++x;
            }
        }

        return null;
    }

    private final boolean containsPoint(GeoPoint geoPoint, int tileX, int tileY, int zoom) {
        // The tile's edges are rebuilt as a library GeoBounds from its south-west and north-east
        // points, and that class's contains test decides whether the tile holds the point.
        GeoBounds b = boundsOfTile(tileX, tileY, zoom);

        double lat = b.getSouth();
        double lon = b.getWest();

        GeoPoint southWest = new GeoPoint(lat, lon);

        lat = b.getNorth();
        lon = b.getEast();

        rs.lib.map.api.GeoBounds region = new rs.lib.map.api.GeoBounds(southWest, new GeoPoint(lat, lon));

        return region.contains(geoPoint);
    }

    public static final TileCorners cornersOfRegion(rs.lib.map.api.GeoBounds mapRegion, int zoom) {
        Intrinsics.checkParameterIsNotNull((Object)mapRegion, "mapRegion");

        GeoPoint northEast = mapRegion.getNorthEast();
        GeoPoint southWest = mapRegion.getSouthWest();

        TileCoordinates topLeft = INSTANCE.latLonToTile(northEast.getLatitude(), northEast.getLongitude(), zoom);
        TileCoordinates bottomRight = INSTANCE.latLonToTile(southWest.getLatitude(), southWest.getLongitude(), zoom);

        return new TileCorners(topLeft, bottomRight);
    }
}
