package rs.lib.display;

/**
 * A region of an atlas image: frame is where it sits in the atlas and how large it is. The GL side
 * is a stand-in, so no pixels are held.
 */
public class Texture {
    private final Rectangle frame;
    private int filtering;

    public Texture(Rectangle frame) {
        this.frame = frame;
    }

    public Rectangle getFrame() {
        return frame;
    }

    /**
     * How the texture is sampled when scaled (0 nearest, higher values smoother).
     */
    public int getFiltering() {
        return filtering;
    }

    public void setFiltering(int value) {
        filtering = value;
    }
}
