package rs.lib.core.event;

/**
 * What a signal dispatches; type names what happened.
 */
public class Event {
    public String type;

    public Event(String type) {
        this.type = type;
    }

    /**
     * The type of an event that only says that something changed.
     */
    public static String defaultType() {
        return "change";
    }
}
