/*
 * Base for images that lay out their children again when given a new size. Width and height are
 * stored here, and each setter hands off to layout, which subclasses must override because this
 * one throws. The single-axis setters skip unchanged values.
 */
package rs.lib.gl.box;

import rs.lib.display.DisplayObjectContainer;

public class SizeableImage extends DisplayObjectContainer{

    protected float width;
    protected float height;

    protected void layout() {
        throw new RuntimeException("override SizeableImage.layout() method");
    }

    /**
     * Always runs layout, even when the size is unchanged; SideSizeableImage calls it at the end
     * of its constructor.
     */
    public void setSizeAndLayout(float width, float height) {
        this.width = width;
        this.height = height;
        layout();
    }

    public void setWidth(float width) {
        if (this.width == width) return;

        this.width = width;
        layout();
    }

    public float getWidth() {
        return width;
    }

    public void setHeight(float height) {
        if (this.height == height) return;

        this.height = height;
        layout();
    }

    public float getHeight() {
        return height;
    }
}
