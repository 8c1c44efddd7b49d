/*
 * Places a container's visible children in a column. The first pass finds the widest child. The
 * second sets each y from the running height and each x from the free width. sizeOf reuses one
 * Point2, so each size is read before the next call.
 */
package rs.lib.gl.ui.layout;

import java.util.List;

import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.gl.ui.Container;

/**
 * A column, top to bottom, gap apart; each child is aligned across the column by
 * horizontalAlign.
 */
public class VerticalLayout extends Layout {
    private int horizontalAlign = LEFT;

    public void setHorizontalAlign(int value) {
        horizontalAlign = value;
    }

    @Override
    public Point2 apply(Container container) {
        List<DisplayObject> children = visibleChildren(container);
        float width = 0;
        float height = 0;
        for (DisplayObject child : children) {
            width = Math.max(width, sizeOf(child).getX());
        }
        for (DisplayObject child : children) {
            Point2 size = sizeOf(child);
            // Every child but the first is preceded by a gap. No children give a size of (0, 0).
            if (child != children.get(0)) {
                height += gap;
            }
            child.setY(height);
            float free = width - size.getX();
            // Example: a column 30 wide and a child 10 wide give x 10 for CENTER and x 20 for
            // RIGHT. Any other value gives x 0.
            child.setX(horizontalAlign == CENTER ? free / 2 : horizontalAlign == RIGHT ? free : 0);
            height += size.getY();
        }
        return new Point2(width, height);
    }
}
