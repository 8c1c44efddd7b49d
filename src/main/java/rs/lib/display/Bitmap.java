package rs.lib.display;

/**
 * Shows one texture, stretched to its size: at first the texture's frame size, then what
 * setSize says. Its scale applies on top.
 */
public class Bitmap extends DisplayObjectContainer {
    private final Texture texture;
    private float width;
    private float height;

    public Bitmap(Texture texture) {
        this.texture = texture;
        width = texture.getFrame().getWidth();
        height = texture.getFrame().getHeight();
    }

    public Texture getTexture() {
        return texture;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
