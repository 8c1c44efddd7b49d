package rs.lib.gl.ui;

import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.gl.box.LayoutContainer;
import rs.lib.gl.ui.layout.Layout;

/**
 * A box whose children its layout places. With auto size on, it takes the size they need.
 */
public class Container extends LayoutContainer {
    private final Layout layout;
    private boolean autoSize;

    public Container(Layout layout) {
        this.layout = layout;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setAutoSize(boolean value) {
        autoSize = value;
        invalidate();
    }

    /**
     * Lays out the layout boxes among the children again, then this one.
     */
    public void invalidateAll() {
        for (DisplayObject child : getChildren()) {
            if (child instanceof LayoutContainer) {
                ((LayoutContainer) child).invalidate();
            }
        }
        invalidate();
    }

    @Override
    protected void doLayout() {
        Point2 size = layout.apply(this);
        if (autoSize) {
            setSize(size.getX(), size.getY());
        }
    }
}
