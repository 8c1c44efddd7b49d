package rs.lib.event;

import rs.lib.core.event.Event;

/**
 * A change event that carries what changed: a model's delta object, for example
 * LocationManagerDelta or LocationWeatherDelta.
 */
public class DeltaEvent extends Event {
    public Object delta;

    public DeltaEvent(String type, Object delta) {
        super(type);
        this.delta = delta;
    }
}
