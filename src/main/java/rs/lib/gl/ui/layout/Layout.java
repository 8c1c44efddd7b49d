package rs.lib.gl.ui.layout;

import java.util.ArrayList;
import java.util.List;

import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.gl.box.BoxBounds;
import rs.lib.gl.box.LayoutContainer;
import rs.lib.gl.ui.Container;

/**
 * Places the visible children of a Container in a row or a column. The alignments are TOP,
 * MIDDLE and BOTTOM across a row, LEFT, CENTER and RIGHT across a column.
 */
public abstract class Layout {
    public static final int TOP = 1;
    public static final int MIDDLE = 2;
    public static final int BOTTOM = 3;
    public static final int LEFT = 4;
    public static final int CENTER = 5;
    public static final int RIGHT = 6;

    protected float gap;
    private final Point2 size = new Point2();

    public void setGap(float value) {
        gap = value;
    }

    /**
     * Places the children and returns the size they take (x width, y height).
     */
    public abstract Point2 apply(Container container);

    protected static List<DisplayObject> visibleChildren(Container container) {
        ArrayList<DisplayObject> result = new ArrayList<>();
        for (DisplayObject child : container.getChildren()) {
            if (child.isVisible()) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * A layout box's size, or the size of what the object shows.
     */
    protected Point2 sizeOf(DisplayObject ob) {
        if (ob instanceof LayoutContainer) {
            LayoutContainer box = (LayoutContainer) ob;
            size.setX(zeroIfNaN(box.getWidth()));
            size.setY(zeroIfNaN(box.getHeight()));
            return size;
        }
        BoxBounds.measurer.measure(ob, size);
        return size;
    }

    private static float zeroIfNaN(float value) {
        return Float.isNaN(value) ? 0 : value;
    }
}
