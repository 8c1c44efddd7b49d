package rs.lib.gl.animation;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.Ticker;

/**
 * Sways a display object about its origin as a force bends it, as a trunk in the wind: it leans
 * by the force (positive to the right) and swings around that lean, speed times a second, by an
 * amplitude that grows with the force; intensity scales both. While playing it moves on a ticker
 * of its own.
 */
public class AnimatedSprite {
    private static final float DEGREE = (float) (Math.PI / 180);

    private final DisplayObjectContainer myContainer;
    private final Ticker myTicker = new Ticker(25);
    private final EventListener<Event> onTick = e -> advance(myTicker.deltaMs);
    private String myName;
    private float mySpeed = 1;
    private float myIntensity = 1;
    private float myForce;
    private float myPhase;

    public AnimatedSprite(DisplayObjectContainer container) {
        myContainer = container;
        myTicker.onTick.add(onTick);
    }

    public void setName(String value) {
        myName = value;
    }

    public String getName() {
        return myName;
    }

    public void setSpeed(float value) {
        mySpeed = value;
    }

    public void setIntensity(float value) {
        myIntensity = value;
    }

    public void setForce(float value) {
        myForce = value;
    }

    public void setPlaying(boolean value) {
        if (value) {
            myTicker.start();
        } else {
            myTicker.stop();
        }
    }

    /**
     * Turns the object to where it is now in its swing.
     */
    public void update() {
        float lean = myForce * 0.5f * DEGREE;
        float amplitude = Math.abs(myForce) * 0.25f * DEGREE;
        myContainer.setRotation(myIntensity * (lean + amplitude * (float) Math.sin(myPhase)));
    }

    private void advance(long ms) {
        myPhase += mySpeed * ms / 1000f;
        update();
    }
}
