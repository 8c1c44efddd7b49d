package rs.lib.gl.ui;

import rs.lib.display.DisplayObject;
import rs.lib.gl.box.BoxBounds;
import rs.lib.gl.box.DisplayUtil;
import rs.lib.gl.box.LayoutContainer;
import rs.lib.display.Point2;

/**
 * A UI component: a layout box around its content, with a skin behind it.
 * <p>
 * init() runs doInit() once, at the latest when the component joins a stage, before its
 * doStageAdded. A NaN width or height takes the content's (actualWidth, actualHeight). The skin
 * is the object doPickSkin() returns, myDefaultSkin unless a subclass picks another; after
 * invalidateSkin() the next layout puts it behind the content and sizes it to the component.
 */
public class GlComponent extends LayoutContainer {
    private final DisplayObject content;
    private boolean initialized;
    private final Point2 tempSize = new Point2();

    protected boolean myIsInvalidSkin = true;
    protected DisplayObject myDefaultSkin;
    protected DisplayObject mySkin;
    protected float actualWidth;
    protected float actualHeight;

    public GlComponent(DisplayObject content) {
        this.content = content;
        if (content != null) {
            addChild(content);
        }
    }

    public DisplayObject getContent() {
        return content;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public final void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        doInit();
    }

    protected void doInit() {
    }

    @Override
    protected void doStageAdded() {
        init();
        super.doStageAdded();
    }

    public void invalidateSkin() {
        myIsInvalidSkin = true;
        invalidate();
    }

    protected DisplayObject doPickSkin() {
        return myDefaultSkin;
    }

    public void updateSkin() {
        myIsInvalidSkin = false;
        DisplayObject skin = doPickSkin();
        if (skin == mySkin) {
            return;
        }
        if (mySkin != null) {
            removeChild(mySkin);
        }
        mySkin = skin;
        if (skin != null) {
            addChildAt(skin, 0);
        }
    }

    @Override
    protected void doValidate() {
        updateActualSize();
        super.doValidate();
    }

    /**
     * The default layout: the skin, sized to the component.
     */
    @Override
    protected void doLayout() {
        if (myIsInvalidSkin) {
            updateSkin();
        }
        DisplayUtil.setSize(mySkin, actualWidth, actualHeight);
    }

    private void updateActualSize() {
        float width = getWidth();
        float height = getHeight();
        if (Float.isNaN(width) || Float.isNaN(height)) {
            measureContent(tempSize);
        }
        actualWidth = Float.isNaN(width) ? tempSize.getX() : width;
        actualHeight = Float.isNaN(height) ? tempSize.getY() : height;
    }

    /**
     * The size of the content: its box when it is a layout box, else what it shows.
     */
    protected void measureContent(Point2 size) {
        if (content instanceof LayoutContainer) {
            LayoutContainer box = (LayoutContainer) content;
            size.setX(box.getWidth());
            size.setY(box.getHeight());
            return;
        }
        if (content == null) {
            size.setX(0);
            size.setY(0);
            return;
        }
        BoxBounds.measurer.measure(content, size);
    }
}
