/*
 * Places a container's visible children in a row. The first pass finds the tallest child. The
 * second sets each x from the running width and each y from the free height. sizeOf reuses one
 * Point2, so each size is read before the next call.
 */
package rs.lib.gl.ui.layout;

import java.util.List;

import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.gl.ui.Container;

/**
 * A row, left to right, gap apart; each child is aligned across the row by verticalAlign.
 */
public class HorizontalLayout extends Layout {
    private int verticalAlign = TOP;

    public void setVerticalAlign(int value) {
        verticalAlign = value;
    }

    @Override
    public Point2 apply(Container container) {
        List<DisplayObject> children = visibleChildren(container);
        float width = 0;
        float height = 0;
        for (DisplayObject child : children) {
            height = Math.max(height, sizeOf(child).getY());
        }
        for (DisplayObject child : children) {
            Point2 size = sizeOf(child);
            // Every child but the first is preceded by a gap. No children give a size of (0, 0).
            if (child != children.get(0)) {
                width += gap;
            }
            child.setX(width);
            float free = height - size.getY();
            // Example: a row 30 high and a child 10 high give y 10 for MIDDLE and y 20 for BOTTOM.
            // Any other value gives y 0.
            child.setY(verticalAlign == MIDDLE ? free / 2 : verticalAlign == BOTTOM ? free : 0);
            width += size.getX();
        }
        return new Point2(width, height);
    }
}
