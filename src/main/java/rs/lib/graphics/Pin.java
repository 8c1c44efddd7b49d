package rs.lib.graphics;

import rs.lib.display.DisplayObject;

/**
 * A marker: a solid rectangle of its colour, width by height.
 */
public class Pin extends DisplayObject {
    private float width;
    private float height;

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
