/*
 * Turns pointer events on one display container into tap callbacks. attach subscribes a single
 * listener to the target's motion signal. A press records its point, and moves mark the gesture as
 * moved once the pointer strays more than Config.touchSlop on either axis. A release calls the
 * handler only if the gesture never moved. detach unsubscribes and clears the target and the
 * handler.
 */
package rs.lib.gl.box;

import rs.lib.Config;
import rs.lib.Log;
import rs.lib.display.PointerEvent;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;

public class TapListener {
    private DisplayObjectContainer target;
    private Point2 dragStartPoint;
    private boolean moved;
    private TapHandler handler;

    public interface TapHandler {
        void handle(PointerEvent event);
    }

    private EventListener<Event> listener;

    public boolean consumeTap = true;

    public TapListener() {
        // Kept in a field so detach can remove the same listener instance that attach added.
        listener = (Event event) -> onMotion(event);
    }

    public void attach(DisplayObjectContainer target, TapHandler handler) {
        this.target = target;
        target.getOnMotion().add(listener);
        this.handler = handler;
    }

    /**
     * Throws if called while not attached.
     */
    public void detach() {
        if(!isAttached()) {
            throw new RuntimeException("TapListener is not added yet");
        }

        target.getOnMotion().remove(listener);
        handler = null;
        target = null;
    }

    public boolean isAttached() {
        return target != null;
    }

    private void onMotion(Event event) {
        PointerEvent pe = (PointerEvent)event;
        onTouch(pe);
    }

    private void onTouch(PointerEvent event) {
        // Every pointer event reaching this listener is marked consumed, except a tap's release
        // when consumeTap is not set.
        event.consumed = true;
        int eventType = event.getAction();

        // Case 0 starts a gesture, case 1 ends it, and case 2 (logged as ACTION_MOVE) tracks
        // movement; any other action is only marked consumed.
        switch(eventType) {
            case 0:
                this.dragStartPoint = new Point2(event.getX(), event.getY());
                this.moved = false;
                break;
            case 1:
                this.dragStartPoint = null;
                if(this.moved) {
                    return;
                }

                if(!consumeTap) {
                    event.consumed = false;
                }

                this.fireTap(event);
                break;
            case 2:
                if(this.dragStartPoint == null) {
                    Log.error("ACTION_MOVE, myDragStartPoint is null");
                    return;
                }

                // Example: if touchSlop were 8, a press at (100, 100) followed by a move to (105,
                // 109) differs by 9 on y and counts as moved, so the release fires nothing. Once
                // set, moved stays true until the next press.
                boolean isBeyondTolerance = Math.abs(this.dragStartPoint.getX() - event.getX()) > Config.touchSlop || Math.abs(this.dragStartPoint.getY() - event.getY()) > Config.touchSlop;
                if(isBeyondTolerance) {
                    this.moved = true;
                }
        }
    }

    private void fireTap(PointerEvent event) {
        handler.handle(event);
    }
}
