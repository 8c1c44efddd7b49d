package rs.lib.display;

import rs.lib.core.event.Event;

/**
 * A pointer press, move or release in stage coordinates, as a display object's onMotion signal
 * carries it. The actions are Android's: 0 down, 1 up, 2 move. A listener that handles the event
 * sets consumed; handled tells that a listener has seen it.
 */
public class PointerEvent extends Event {
    public boolean consumed;
    public boolean handled;
    private final int action;
    private final float x;
    private final float y;

    public PointerEvent(int action, float x, float y) {
        super("motion");
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public int getAction() {
        return action;
    }

    public boolean isDown() {
        return action == 0;
    }

    public boolean isUp() {
        return action == 1;
    }

    public boolean isMove() {
        return action == 2;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
