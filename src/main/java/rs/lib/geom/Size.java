/*
 * Holds a pixel width and height that can be changed; two sizes are equal when both fields match.
 */
package rs.lib.geom;

/**
 * A width and a height, in pixels.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        // The hash combines both fields, so 2 by 3 gives 31*2+3 = 65.
        return 31 * width + height;
    }
}
