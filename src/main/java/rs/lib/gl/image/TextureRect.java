package rs.lib.gl.image;

import rs.lib.display.Rectangle;

/**
 * Where a whole image sits in its atlas, before an image description cuts it into pieces.
 */
public class TextureRect {
    private final Rectangle rect;

    public TextureRect(Rectangle rect) {
        this.rect = rect;
    }

    public Rectangle getRect() {
        return rect;
    }
}
