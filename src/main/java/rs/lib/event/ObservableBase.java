package rs.lib.event;

/**
 * Base of the model objects that report their changes through their own signals (LocationInfo's
 * onChange).
 */
public class ObservableBase {
}
