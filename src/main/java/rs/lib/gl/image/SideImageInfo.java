/*
 * Splits an atlas image into start, middle and end textures along one axis. All three are cut in
 * the constructor, and the getters only return them and the values they were cut from.
 */
package rs.lib.gl.image;

import rs.lib.display.Rectangle;
import rs.lib.display.Texture;

/**
 * An atlas image cut in three along its orientation: a start piece of startLength, a middle piece
 * and an end piece of endLength, each a texture of the atlas.
 */
public class SideImageInfo {
    public static final String HORIZONTAL = "horizontal";
    public static final String VERTICAL = "vertical";

    private final TextureRect frame;
    private final String orientation;
    private final float startLength;
    private final float endLength;
    private final Texture startTexture;
    private final Texture middleTexture;
    private final Texture endTexture;

    public SideImageInfo(TextureRect frame, String orientation, float startLength, float endLength) {
        this.frame = frame;
        this.orientation = orientation;
        this.startLength = startLength;
        this.endLength = endLength;
        Rectangle r = frame.getRect();
        // Any orientation other than VERTICAL, null included, cuts along the width instead.
        if (VERTICAL.equals(orientation)) {
            // The middle takes whatever height the two ends leave. A 100 high image with ends of
            // 20 and 30 gives a middle of 50 starting at y+20, and an end starting at y+70. Every
            // piece keeps the full image width.
            float middle = r.getHeight() - startLength - endLength;
            startTexture = new Texture(new Rectangle(r.getX(), r.getY(), r.getWidth(), startLength));
            middleTexture = new Texture(new Rectangle(r.getX(), r.getY() + startLength, r.getWidth(), middle));
            endTexture = new Texture(new Rectangle(r.getX(), r.getY() + startLength + middle, r.getWidth(), endLength));
        } else {
            // This is the same cut taken across the width, so every piece keeps the full image
            // height. A 60 wide image with ends of 10 gives a middle of 40 starting at x+10.
            float middle = r.getWidth() - startLength - endLength;
            startTexture = new Texture(new Rectangle(r.getX(), r.getY(), startLength, r.getHeight()));
            middleTexture = new Texture(new Rectangle(r.getX() + startLength, r.getY(), middle, r.getHeight()));
            endTexture = new Texture(new Rectangle(r.getX() + startLength + middle, r.getY(), endLength, r.getHeight()));
        }
    }

    public TextureRect getFrame() {
        return frame;
    }

    public String getOrientation() {
        return orientation;
    }

    public float getStartLength() {
        return startLength;
    }

    public float getEndLength() {
        return endLength;
    }

    public Texture getStartTexture() {
        return startTexture;
    }

    public Texture getMiddleTexture() {
        return middleTexture;
    }

    public Texture getEndTexture() {
        return endTexture;
    }
}
