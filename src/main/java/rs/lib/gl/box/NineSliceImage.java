/*
 * Builds a stretchable image from nine bitmap pieces taken from a NineSliceInfo. The corners keep
 * their size, the edge pieces stretch along one axis and the centre piece stretches along both.
 * The constructor multiplies the texture size and slice rectangle by scale once. layout, which
 * SizeableImage runs when width or height changes, uses those values to place and scale every
 * piece. The rebuild methods replace a corner with a bitmap that shares the centre piece's
 * texture.
 */
package rs.lib.gl.box;

import rs.lib.display.Bitmap;
import rs.lib.gl.image.NineSliceInfo;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;

public class NineSliceImage extends SizeableImage {

    private DisplayObjectContainer topLeft;
    private DisplayObjectContainer topCenter;
    private DisplayObjectContainer topRight;
    private DisplayObjectContainer middleLeft;
    private DisplayObjectContainer middleCenter;
    private DisplayObjectContainer middleRight;
    private DisplayObjectContainer bottomLeft;
    private DisplayObjectContainer bottomCenter;
    private DisplayObjectContainer bottomRight;

    /**
     * Full texture size, already multiplied by scale.
     */
    private float textureWidth, textureHeight;
    /**
     * The stretchable region in scaled units. The border widths are its distances to the texture
     * edges.
     */
    private Rectangle sliceRect;
    private float scale = 1.f;

    public NineSliceImage(NineSliceInfo info) {
        this(info, 1.f);
    }

    public NineSliceImage(NineSliceInfo info, float scale) {
        super();
        this.scale = scale;

        topLeft = new Bitmap(info.getTopLeft());
        topCenter = new Bitmap(info.getTopCenter());
        topRight = new Bitmap(info.getTopRight());
        middleLeft = new Bitmap(info.getMiddleLeft());
        middleCenter = new Bitmap(info.getMiddleCenter());
        middleCenter.name = "middleCenter";
        middleRight = new Bitmap(info.getMiddleRight());
        bottomLeft = new Bitmap(info.getBottomLeft());
        bottomCenter = new Bitmap(info.getBottomCenter());
        bottomRight = new Bitmap(info.getBottomRight());

        Rectangle textureFrame = info.getTextureRect().getRect();
        textureWidth = textureFrame.getWidth() * scale;
        textureHeight = textureFrame.getHeight() * scale;

        addChild(topLeft);
        addChild(topCenter);
        addChild(topRight);
        addChild(middleLeft);
        addChild(middleCenter);
        addChild(middleRight);
        addChild(bottomLeft);
        addChild(bottomCenter);
        addChild(bottomRight);

        Rectangle slice = info.getSliceRect();
        sliceRect = new Rectangle(slice.getX() * scale, slice.getY() * scale, slice.getWidth() * scale, slice.getHeight() * scale);
    }

    /**
     * Width example at scale 1: a texture 30 wide, slice x 10 and slice width 10, target width
     * 100. Then midWidth = 100 - (30 - 10) = 80, scaleX = 80 / 10 = 8 and the right border = 30 -
     * 20 = 10, so the right column sits at x 90. Heights follow the same rule: texture 30, slice y
     * 10, slice height 10 and height 50 give midHeight 30, scaleY 3 and bottomY 40.
     */
    @Override
    protected void layout() {
        Rectangle slice = sliceRect;

        float midWidth = width - (textureWidth - slice.getWidth());
        float midHeight = height - (textureHeight - slice.getHeight());

        float scaleX = midWidth / slice.getWidth();
        float scaleY = midHeight / slice.getHeight();

        float right = textureWidth - (slice.getX() + slice.getWidth());
        float bottomY = height - (textureHeight - (slice.getY() + slice.getHeight()));
        // The top row's y and topLeft's x are not set in layout, so those pieces keep the position
        // they already have.
        topLeft.setScaleX(1.f * scale);
        topLeft.setScaleY(1.f * scale);

        topCenter.setX(slice.getX());
        topCenter.setScaleX(scaleX * scale);
        topCenter.setScaleY(1.f * scale);

        topRight.setX(width - right);
        topRight.setScaleX(1.f * scale);
        topRight.setScaleY(1.f * scale);

        middleLeft.setY(slice.getY());
        middleLeft.setScaleX(1.f * scale);
        middleLeft.setScaleY(scaleY * scale);

        middleCenter.setX(slice.getX());
        middleCenter.setY(slice.getY());
        middleCenter.setScaleX(scaleX * scale);
        middleCenter.setScaleY(scaleY * scale);

        middleRight.setX(width - right);
        middleRight.setY(slice.getY());
        middleRight.setScaleX(1.f * scale);
        middleRight.setScaleY(scaleY * scale);

        bottomLeft.setX(0);
        bottomLeft.setY(bottomY);
        bottomLeft.setScaleX(1.f * scale);
        bottomLeft.setScaleY(1.f * scale);

        bottomCenter.setY(bottomY);
        bottomCenter.setX(slice.getX());
        bottomCenter.setScaleX(scaleX * scale);
        bottomCenter.setScaleY(1.f * scale);

        bottomRight.setX(width - right);
        bottomRight.setY(bottomY);
        bottomRight.setScaleX(1.f * scale);
        bottomRight.setScaleY(1.f * scale);

    }

    /**
     * Replaces the top-left corner with a new bitmap on the centre piece's texture, sized to the
     * old corner's texture frame. Removing first and appending last moves the piece to the end of
     * the child list. Its scale comes only from the next layout run.
     */
    public void rebuildTopLeft() {
        Rectangle textureFrame = ((Bitmap) topLeft).getTexture().getFrame();
        removeChild(topLeft);
        topLeft = new Bitmap(((Bitmap) middleCenter).getTexture());
        ((Bitmap) topLeft).setSize(textureFrame.getWidth(), textureFrame.getHeight());
        addChild(topLeft);
    }


    /**
     * The same swap for the top-right corner; the next layout applies its x and scale.
     */
    public void rebuildTopRight() {
        Rectangle textureFrame = ((Bitmap) topRight).getTexture().getFrame();

        removeChild(topRight);
        topRight = new Bitmap(((Bitmap) middleCenter).getTexture());
        ((Bitmap) topRight).setSize(textureFrame.getWidth(), textureFrame.getHeight());
        addChild(topRight);
    }

    /**
     * The same swap for the bottom-left corner; the next layout sets its x, y and scale.
     */
    public void rebuildBottomLeft() {
        Rectangle textureFrame = ((Bitmap) bottomLeft).getTexture().getFrame();

        removeChild(bottomLeft);
        bottomLeft = new Bitmap(((Bitmap) middleCenter).getTexture());
        ((Bitmap) bottomLeft).setSize(textureFrame.getWidth(), textureFrame.getHeight());

        addChild(bottomLeft);
    }
}
