/*
 * Pairs a container with an optional anchor child so that a new child can be inserted before the
 * anchor, or appended at the end when there is none.
 */
package rs.lib.gl.box;

import rs.lib.Log;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

public class ChildInsertTarget {
    public DisplayObjectContainer target;
    public DisplayObject anchor;

    public ChildInsertTarget() {
        this(null, null);
    }

    public ChildInsertTarget(DisplayObjectContainer target, DisplayObject anchor) {
        this.target = target;
        this.anchor = anchor;
    }

    /**
     * Inserts through addChildAt at the anchor's current index, so the child takes the anchor's
     * slot. With no target it only logs a warning and adds nothing.
     */
    public void addChildBeforeAnchor(DisplayObject child) {
        if (target == null) {
            Log.warning("TargetAndAnchor.add(), target missing");
            return;
        }
        // -1 means no anchor, or the anchor is not a child: append at the end
        int index = -1;
        if (anchor != null) {
            index = target.getChildren().indexOf(anchor);
        }

        if (index == -1) {
            target.addChild(child);
        } else {
            target.addChildAt(child, index);
        }
    }
}
