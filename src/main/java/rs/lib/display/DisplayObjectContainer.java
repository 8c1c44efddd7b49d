package rs.lib.display;

import java.util.ArrayList;
import java.util.List;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * A display object with children, drawn in list order (the last one on top).
 * <p>
 * Adding sets the child's parent, runs its added hook and onAdded, and then, when this container
 * is on a stage, hands the stage down to the child's subtree (doStageAdded, onAddedToStage).
 * Removing clears the parent, runs the removed hook and onRemoved, then takes the subtree off the
 * stage. Adding a child that is already here only moves it. The world transform,
 * alpha, visibility and clip rect of the children go stale with this container's.
 */
public class DisplayObjectContainer extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();
    private final Signal<Event> onMotion = new Signal<>();
    private boolean interactive;

    /**
     * The stage reaches the children after this container's own stage-added hook, and leaves them
     * before its stage-removed hook.
     */
    public DisplayObjectContainer() {
        getOnAddedToStage().add((Object e) -> setChildrenStage(getStage()));
        getOnRemovedFromStage().add((Object e) -> setChildrenStage(null));
    }

    public List<DisplayObject> getChildren() {
        return children;
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    /**
     * The first child with this name, or null; grandchildren are not searched.
     */
    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    /**
     * An index past the end appends. A child of another container leaves it first.
     */
    public void addChildAt(DisplayObject child, int index) {
        if (child.parent == this) {
            children.remove(child);
            children.add(Math.min(index, children.size()), child);
            return;
        }
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(Math.min(index, children.size()), child);
        child.parent = this;
        invalidateWorld(child);
        child.afterAdded();
        Stage stage = getStage();
        if (stage != null) {
            child.setStageRoot(stage);
        }
    }

    /**
     * Does nothing for an object that is not a child.
     */
    public void removeChild(DisplayObject child) {
        if (!children.remove(child)) {
            return;
        }
        child.parent = null;
        invalidateWorld(child);
        try {
            child.afterRemoved();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        if (child.getStageRoot() != null) {
            child.setStageRoot(null);
        }
    }

    public void removeChildren() {
        for (DisplayObject child : new ArrayList<>(children)) {
            removeChild(child);
        }
    }

    /**
     * Whether pointer events on this container's hit rect are delivered to its onMotion signal.
     */
    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    /**
     * Dispatches the PointerEvents that the stage delivers to this container.
     */
    public Signal<Event> getOnMotion() {
        return onMotion;
    }

    /**
     * doBeforeChildrenDispose runs, then each child is disposed, then this container.
     */
    @Override
    public void dispose() {
        if (!isDisposed()) {
            doBeforeChildrenDispose();
            for (DisplayObject child : new ArrayList<>(children)) {
                if (!child.isDisposed()) {
                    child.dispose();
                }
            }
        }
        super.dispose();
    }

    protected void doBeforeChildrenDispose() {
    }

    @Override
    public void invalidateWorldTransform(boolean force) {
        super.invalidateWorldTransform(force);
        for (DisplayObject child : children) {
            child.invalidateWorldTransform(force);
        }
    }

    @Override
    public void invalidateWorldAlpha() {
        super.invalidateWorldAlpha();
        for (DisplayObject child : children) {
            child.invalidateWorldAlpha();
        }
    }

    @Override
    public void invalidateWorldVisible() {
        super.invalidateWorldVisible();
        for (DisplayObject child : children) {
            child.invalidateWorldVisible();
        }
    }

    @Override
    public void invalidateWorldClipRect() {
        super.invalidateWorldClipRect();
        for (DisplayObject child : children) {
            child.invalidateWorldClipRect();
        }
    }

    private void setChildrenStage(Stage stage) {
        for (DisplayObject child : new ArrayList<>(children)) {
            child.setStageRoot(stage);
        }
    }

    private static void invalidateWorld(DisplayObject child) {
        child.invalidateWorldTransform(true);
        child.invalidateWorldAlpha();
        child.invalidateWorldVisible();
        child.invalidateWorldClipRect();
    }
}
