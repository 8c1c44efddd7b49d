package yo.host.ui.landscape.viewmodel.state;

import rs.lib.core.event.EventListener;
import yo.host.ui.landscape.holders.LandscapeItem;

/**
 * A change of the landscape selected for actions: locked while there is one, when taps go to the
 * selection instead of opening landscapes.
 */
public class LandscapeItemEvent {
    public final boolean locked;
    public final LandscapeItem item;
    /**
     * Hears the request code of the action chosen for the item (edit 7, properties 5, share 6);
     * null when the item offers none.
     */
    public EventListener<Integer> onAction;

    public LandscapeItemEvent(boolean locked, LandscapeItem item) {
        this.locked = locked;
        this.item = item;
    }
}
