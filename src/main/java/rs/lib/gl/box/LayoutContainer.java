/*
 * A display container with its own width and height whose layout runs lazily. Size changes,
 * clipping changes and becoming content-visible call invalidate, which marks the container invalid
 * and registers it with the stage's BoxManager; the later pass calls validate, doValidate and the
 * subclass doLayout, then fires the after-layout signal. Two derived flags flow down the tree.
 * Content-visible requires being visible, having a parent, being on a stage and, under a
 * LayoutContainer parent, that parent being content-visible. Content-play also requires myIsPlay
 * and the parent's content-play. Subclasses react through doLayout, doContentVisible and
 * doContentPlay.
 */
package rs.lib.gl.box;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.Log;
import rs.lib.core.event.Signal;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;

public class LayoutContainer extends DisplayObjectContainer {

    /**
     * Dispatched with a null event at the end of every setSize that changes the size, whether or
     * not the container is content-visible.
     */
    public Signal<Event> onResize = new Signal<>();
    /**
     * Starts as valid, so a new container is not laid out until something calls invalidate, for
     * example becoming content-visible while myInvalidateOnContentVisible is set.
     */
    private boolean myIsValid = true;
    public boolean myIsContentVisible;
    protected boolean myIsContentPlay;
    /**
     * Set by each size change and cleared only after doLayout runs, so doLayout can tell whether
     * the size changed since the last layout.
     */
    protected boolean myWasResized;
    /**
     * NaN until a size is set. NaN never equals itself, so the first setSize always gets past its
     * unchanged check.
     */
    protected float myWidth = Float.NaN;
    protected float myHeight = Float.NaN;
    private boolean myClipToBounds;

    protected boolean myIsPlay = true;
    /**
     * When true, turning content-visible on calls invalidate, so a layout skipped while hidden
     * runs once the container is shown.
     */
    protected boolean myInvalidateOnContentVisible = true;

    @Override
    protected void doDispose() {
        // Only clears this container's flag and calls doContentVisible(false); children and the
        // play flag are not revisited here.
        setContentVisible(false);
    }

    @Override
    protected void doStageAdded() {
        // Stage membership is part of both derived flags, so both are recomputed when it changes.
        validateContentVisible();
        validateContentPlay();
    }

    @Override
    protected void doStageRemoved() {
        validateContentVisible();
        validateContentPlay();
    }

    @Override
    public boolean isVisible() {
        return super.isVisible();
    }

    @Override
    public void setVisible(boolean value) {
        if (isVisible() == value) return;
        super.setVisible(value);
        validateContentVisible();
    }

    /**
     * Ignores the call if either size is NaN, and does nothing if position and size all match.
     * Otherwise setSize decides whether to invalidate.
     */
    public final void setBounds(float x, float y, float width, float height) {
        if (Float.isNaN(width)) {
            Log.warning("width is NaN " + getClass().getName() + ", skipped");
            return;
        }

        if (Float.isNaN(height)) {
            Log.warning("height is NaN " + getClass().getName() + ", skipped");
            return;
        }

        if (getX() == x && getY() == y && myWidth == width && myHeight == height) {
            return;
        }

        setX(x);
        setY(y);
        setSize(width, height);
    }

    public final void setBounds2(Rectangle b) {
        Intrinsics.checkParameterIsNotNull(b, "b");
        setBounds(b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }

    /**
     * Invalidates only while content-visible; a hidden container relies on the invalidate it gets
     * when it becomes content-visible. An interactive container with no hit rectangle gets one at
     * the origin, and any hit rectangle is resized to the new size.
     */
    public void setSize(float width, float height) {
        if (myWidth == width && myHeight == height) {
            return;
        }
        if (BuildFlags.debug && height < 0) {
            Log.error("height is less than zero");
        }
        myWasResized = true;
        myWidth = width;
        myHeight = height;
        if (isInteractive() && getHitRect() == null) {
            Rectangle hitRect = new Rectangle(0, 0, width, height);
            setHitRect(hitRect);
        }
        Rectangle hitRect = getHitRect();
        if (hitRect != null) {
            hitRect.setWidth(width);
            hitRect.setHeight(height);
        }
        if (myIsContentVisible) {
            invalidate();
        }
        onResize.dispatch(null);
    }

    public final float getWidth() {
        return myWidth;
    }

    public final void setWidth(float width) {
        setSize(width, myHeight);
    }

    public final float getHeight() {
        return myHeight;
    }

    public final void setHeight(float height) {
        setSize(myWidth, height);
    }

    public final boolean isPlay() {
        return myIsPlay;
    }

    public final void setPlay(boolean value) {
        if (myIsPlay == value) return;

        myIsPlay = value;
        validateContentPlay();
    }

    public boolean isContentVisible() {
        return myIsContentVisible;
    }

    /**
     * Recomputes content visibility from this container and its parent. For example, a container
     * that is visible and on stage, under a LayoutContainer parent that is not content-visible,
     * gets false. Children and the play flag are revisited only when the value changed, which
     * stops the walk below unchanged containers.
     */
    private void validateContentVisible() {
        boolean isVisible = isVisible();
        boolean isStageVisible = isVisible && parent != null && getStage() != null;


        if (parent instanceof LayoutContainer) {
            LayoutContainer layoutContainer = (LayoutContainer)parent;
            if(layoutContainer != null) {
                isStageVisible = isStageVisible && layoutContainer.isContentVisible();
            }

        }
        if (myIsContentVisible == isStageVisible) return;
        setContentVisible(isStageVisible);

        validateChildrenContentVisible();

        //play inherits visible
        validateContentPlay();

    }

    /**
     * The child count is read once before the loop, and disposed children are skipped.
     */
    private void validateChildrenContentVisible() {
        int childCount = getChildren().size();
        for (int i = 0; i < childCount; i++) {
            LayoutContainer layoutChild = null;
            DisplayObject child = getChildAt(i);
            if (child instanceof LayoutContainer) layoutChild = (LayoutContainer)child;
            if (layoutChild != null) {
                if (layoutChild.isDisposed()) continue;
                layoutChild.validateContentVisible();
            }
        }
    }

    /**
     * The hook runs before invalidate. Both validateContentVisible and doDispose go through this
     * method.
     */
    protected void setContentVisible(boolean isVisible) {
        if (myIsContentVisible == isVisible) return;
        myIsContentVisible = isVisible;
        doContentVisible(isVisible);
        if (isVisible && myInvalidateOnContentVisible) invalidate();
    }

    protected void doContentVisible(boolean isVisible) {

    }

    /**
     * Content plays only when the container is content-visible, myIsPlay is set and, under a
     * LayoutContainer parent, the parent's content plays. For example, a visible child with
     * myIsPlay true under a paused parent gets false. As with visibility, children are walked only
     * when the value changes.
     */
    private void validateContentPlay() {
        boolean isPlayContent = myIsContentVisible && myIsPlay;
        if (parent instanceof LayoutContainer) {
            LayoutContainer layoutContainer = (LayoutContainer)parent;
            if (layoutContainer != null) {
                isPlayContent &= layoutContainer.myIsContentPlay;
            }
        }

        if (myIsContentPlay == isPlayContent) return;
        setContentPlay(isPlayContent);

        validateChildrenContentPlay();


    }

    private void setContentPlay(boolean isPlay) {
        if (myIsContentPlay == isPlay) return;
        myIsContentPlay = isPlay;
        doContentPlay(isPlay);
    }

    protected void doContentPlay(boolean isPlay) {

    }

    private void validateChildrenContentPlay() {
        int childCount = getChildren().size();
        for (int i = 0; i < childCount; i++) {
            LayoutContainer layoutChild = null;
            DisplayObject child = getChildAt(i);
            if (child instanceof LayoutContainer) layoutChild = (LayoutContainer)child;
            if (layoutChild != null) {
                if (layoutChild.isDisposed()) continue;
                layoutChild.validateContentPlay();
            }
        }
    }

    public final float getScale() {
        return getScaleX();
    }

    /**
     * Compares only scaleX before setting both axes.
     */
    public final void setScale(float scale) {
        if (getScaleX() == scale) return;
        setScaleX(scale);
        setScaleY(scale);
    }

    /**
     * Off stage, or with no box manager, the container stays invalid and nothing is scheduled;
     * validate also does nothing while off stage.
     */
    public final void invalidate() {
        myIsValid = false;
        BoxManager boxManager = getStage() == null ? null : getStage().getBoxManager();
        if (boxManager != null) boxManager.scheduleValidation(this);
    }

    /**
     * Order matters here. The stage check comes before the thread assertion, and myIsValid is set
     * before doValidate, so invalidate calls made during layout mark the container invalid again
     * and schedule another pass.
     */
    public final void validate() {
        if (getStage() == null) return;
        getThreadController().assertMainThread();

        if (myIsValid) return;
        if (isDisposed()) return;

        myIsValid = true;
        doValidate();
    }

    /**
     * While the container is not content-visible, no layout runs and myWasResized stays set, yet
     * validate has already marked it valid. The clip rectangle is updated either way.
     */
    protected void doValidate() {
        if (myIsContentVisible) {
            doLayout();
            myWasResized = false;
            getOnAfterLayout().dispatch(null);
        }

        if (myClipToBounds) {
            getClipRectangle().set(0, 0, getWidth(), getHeight());
            setClipRect(getClipRectangle());

        }

    }

    /**
     * Lays out immediately instead of waiting for the BoxManager pass. It still does nothing
     * unless the container is invalid and on a stage.
     */
    public final void apply() {
        validate();
    }

    public final void setClipToBounds(boolean value) {
        if (myClipToBounds == value) return;
        myClipToBounds = value;
        invalidate();
    }

    protected void doLayout() {

    }

    /**
     * One rectangle per container, created on first use and reused for every clip update.
     */
    private final Rectangle getClipRectangle() {
        return (Rectangle)clipRectangleDelegate.getValue();
    }

    /**
     * Created on first access; doValidate reads it on every layout of a content-visible container.
     */
    public final Signal<Event> getOnAfterLayout() {
        return (Signal)onAfterLayoutDelegate.getValue();
    }

    private final Lazy clipRectangleDelegate = LazyKt.lazy(ClipRectangleFactory.INSTANCE);
    private final Lazy onAfterLayoutDelegate = LazyKt.lazy(AfterLayoutSignalFactory.INSTANCE);
}
