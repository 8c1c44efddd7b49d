/*
 * Holds the x, y and zoom of one map tile and compares instances by value, so they can key hash
 * maps and back TileParams equality. No setters exist, so an instance never changes after
 * construction and its hash stays stable while it is stored as a key.
 */
package rs.weather.radar.tile;

public final class TileCoordinates {
    private int x;
    private int y;
    private int zoom;

    public TileCoordinates(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public final int getX() {

        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getZoom() {
        return zoom;
    }

    /**
     * Sums the three fields; equal coordinates always get equal hashes, because equals compares
     * the same fields.
     */
    public int hashCode() {
        return x + y + zoom;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TileCoordinates)) {
            return false;
        } else {
            TileCoordinates other = (TileCoordinates)o;
            if (this.x != other.x) {
                return false;
            } else if (this.y != other.y) {
                return false;
            } else {
                return this.zoom == other.zoom;
            }
        }
    }

    public String toString() {
        return "x=" + x + ", y=" + y + ", zoom=" + zoom;
    }
}
