package rs.lib.gl.motion;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.Ticker;

/**
 * A pendulum stick that a display object hangs on: a sideways force (positive to the right)
 * swings it, gravity pulls it back under its pivot and friction calms it; the longer the stick,
 * the slower the swing. The object it swings (update) is turned by the stick's angle on a ticker
 * of its own.
 */
public class Stick {
    private static final float GRAVITY = 9.8f;

    private final DisplayObjectContainer myMc;
    private final Ticker myTicker = new Ticker(25);
    private final EventListener<Event> onTick = e -> tick(myTicker.deltaMs);
    private DisplayObject myTarget;
    private float myLength = 1;
    private float myFriction = 1;
    private float myForce;
    private float myAngle;
    private float mySpeed;

    public Stick(DisplayObjectContainer mc) {
        myMc = mc;
        myTicker.onTick.add(onTick);
    }

    public void setLength(float value) {
        myLength = value;
    }

    public void setFriction(float value) {
        myFriction = value;
    }

    public void setForce(float value) {
        myForce = value;
    }

    /**
     * Swings this object from now on, the stick's own object when null.
     */
    public void update(DisplayObject target) {
        myTarget = target != null ? target : myMc;
        myTarget.setRotation(myAngle);
        myTicker.start();
    }

    public void dispose() {
        myTicker.stop();
        myTicker.onTick.remove(onTick);
        myTarget = null;
    }

    private void tick(long ms) {
        float dt = ms / 1000f;
        // The force leans the stick to the right for a positive force, so the angle (clockwise)
        // turns negative; the rest angle is where gravity balances it.
        float acceleration = (-myForce * (float) Math.cos(myAngle) - GRAVITY * (float) Math.sin(myAngle)) / myLength;
        mySpeed = (mySpeed + acceleration * dt) * myFriction;
        myAngle += mySpeed * dt;
        if (myTarget != null) {
            myTarget.setRotation(myAngle);
        }
    }
}
