package yo.host.ui.landscape.viewmodel.state;

import yo.host.ui.landscape.holders.LandscapeItem;

/**
 * A change of the landscape selected for actions: locked while there is one, when taps go to the
 * selection instead of opening landscapes.
 */
public class LandscapeItemEvent {
    public final boolean locked;
    public final LandscapeItem item;

    public LandscapeItemEvent(boolean locked, LandscapeItem item) {
        this.locked = locked;
        this.item = item;
    }
}
