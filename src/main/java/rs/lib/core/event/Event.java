package rs.lib.core.event;

/**
 * What a signal dispatches; type names what happened.
 */
public class Event {
    public String type;

    public Event(String type) {
        this.type = type;
    }
}
