package rs.lib.gl.dob;

import rs.lib.core.event.Event;

/**
 * What a dob dispatches about itself, such as "disposed"; target is the dob.
 */
public class DobEvent extends Event {
    public Dob target;

    public DobEvent(String type, Dob target) {
        super(type);
        this.target = target;
    }
}
