/*
 * Lays out three bitmaps from a SideImageInfo along the orientation it names, sized to a target
 * width and height. The constructor measures the middle piece's natural length from the unscaled
 * frame, then sizes the image to the frame times scale, which runs layout. Later size changes made
 * through SizeableImage run layout again. All three pieces stretch on the cross axis by the target
 * size over the scaled frame size. An orientation that is neither HORIZONTAL nor VERTICAL leaves
 * middleLength at zero, and layout then changes nothing.
 */
package rs.lib.gl.box;

import rs.lib.display.Bitmap;
import rs.lib.gl.image.SideImageInfo;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.util.GeneralUtil;

/**
 * Three-piece image stretched along one axis. startImage keeps its length, middleImage is placed
 * right after it and stretched, and endImage sits at the far end.
 */
public class SideSizeableImage extends SizeableImage {
    private DisplayObjectContainer startImage;
    private DisplayObjectContainer endImage;
    private DisplayObjectContainer middleImage;
    private SideImageInfo info;
    private float scale = 1.f;
    /**
     * Unscaled length of the middle section: the frame length along the orientation minus both end
     * lengths. layout divides by this value times scale.
     */
    private float middleLength;

    public SideSizeableImage(SideImageInfo info) {
        this(info, 1.f);
    }

    public SideSizeableImage(SideImageInfo info, float scale) {
        super();
        this.info = info;
        this.scale = scale;

        startImage = new Bitmap(info.getStartTexture());
        endImage = new Bitmap(info.getEndTexture());
        middleImage = new Bitmap(info.getMiddleTexture());

        addChild(startImage);
        addChild(endImage);
        addChild(middleImage);

        float startLength = info.getStartLength();
        float endLength = info.getEndLength();
        Rectangle frame = this.info.getFrame().getRect();

        // These positions are in unscaled units; the layout run at the end of the constructor
        // replaces them with scaled ones.
        if(GeneralUtil.equalsNullSafe(info.getOrientation(), SideImageInfo.HORIZONTAL)) {
            middleLength = frame.getWidth() - startLength - endLength;
            endImage.setX(startLength + middleLength);
            middleImage.setX(startLength);
        } else if(GeneralUtil.equalsNullSafe(info.getOrientation(), SideImageInfo.VERTICAL)){

            middleLength = frame.getHeight() - startLength - endLength;
            endImage.setY(startLength + middleLength);
            middleImage.setY(startLength);
        }

        // Must stay last, because layout reads info, scale and middleLength, which are all set
        // above.
        setSizeAndLayout(frame.getWidth() * scale, frame.getHeight() * scale);
    }


    @Override
    protected void layout(){
        Rectangle frame = this.info.getFrame().getRect();

        if(GeneralUtil.equalsNullSafe(info.getOrientation(), SideImageInfo.HORIZONTAL)) {
            float startLength = info.getStartLength() * scale;
            float endLength = info.getEndLength() * scale;
            // Cross-axis stretch. At the size set by the constructor, height equals frame height
            // times scale, so scaleY is 1.
            float scaleY = height/(frame.getHeight() * scale);

            startImage.setScaleX(1.f * scale);
            startImage.setScaleY(scaleY * scale);

            middleImage.setX(startLength);
            // Stretch fills what the fixed ends leave. Scale 1, width 200, start 20, end 30,
            // middleLength 50 gives scaleX (200 - 20 - 30) / 50 = 3, with endImage at x 170.
            middleImage.setScaleX(((width - startLength - endLength)/(middleLength * scale)) * scale);
            middleImage.setScaleY(scale * scaleY);

            endImage.setX(width - endLength);
            endImage.setScaleX(1.f * scale);
            endImage.setScaleY(scaleY*scale);

        } else if(GeneralUtil.equalsNullSafe(info.getOrientation(), SideImageInfo.VERTICAL)){
            float startLength = info.getStartLength() * scale;
            float endLength = info.getEndLength() * scale;
            float scaleX = width /(frame.getWidth() * scale);

            startImage.setScaleX(scaleX * scale);
            startImage.setScaleY(1.f * scale);

            middleImage.setY(startLength);
            middleImage.setScaleX(scaleX * scale);
            // Vertical example at scale 1: frame height 120, start 40 and end 40 give middleLength
            // 40. A height of 300 then gives scaleY (300 - 80) / 40 = 5.5, with endImage at y 260.
            middleImage.setScaleY(((height - startLength - endLength)/(middleLength*scale)) * scale);

            endImage.setY(height - endLength);
            endImage.setScaleX(scaleX * scale);
            // Equal to 1 times scale, matching the other fixed ends.
            endImage.setScaleY(scale);

        }
    }
}
