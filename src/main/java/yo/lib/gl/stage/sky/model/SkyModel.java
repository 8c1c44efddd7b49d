package yo.lib.gl.stage.sky.model;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * Where the sky is laid out: its size in sky units, which the scale turns into screen pixels,
 * its location on screen and the width the sun's azimuth spans. apply() dispatches onChange
 * after changes.
 */
public class SkyModel {
    public final Signal<Event> onChange = new Signal<>();
    private float scale = 1;
    private float width;
    private float height;
    private float x;
    private float y;
    private float sunAzimuthWidth;
    private boolean invalid;

    public float getScale() {
        return scale;
    }

    public void setScale(float value) {
        if (scale == value) return;
        scale = value;
        invalid = true;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setSize(float width, float height) {
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        invalid = true;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setLocation(float x, float y) {
        if (this.x == x && this.y == y) return;
        this.x = x;
        this.y = y;
        invalid = true;
    }

    public void setSunAzimuthWidth(float value) {
        if (sunAzimuthWidth == value) return;
        sunAzimuthWidth = value;
        invalid = true;
    }

    public void apply() {
        if (!invalid) return;
        invalid = false;
        onChange.dispatch(null);
    }
}
