package yo.host.ui.landscape.transfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.core.event.Signal;
import rs.lib.event.MutableValue;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.host.ui.landscape.holders.LandscapeViewItem;
import yo.host.ui.landscape.viewmodel.state.LandscapeItemEvent;
import yo.host.ui.landscape.viewmodel.state.event.LandscapeItemUpdate;

/**
 * The landscape selected for actions (its files: share, edit, delete) on the category page.
 * Selecting locks the item event; a tap then ends the selection. Each change of an item's
 * selection is told on itemUpdateEvent; networkProgress is on while an action works on the
 * network.
 */
public class LandscapeInteractor {
    public final Signal<LandscapeItemUpdate> itemUpdateEvent = new Signal<>();
    public final MutableValue<Boolean> networkProgress = new MutableValue<>(false);
    private final MutableValue<LandscapeItemEvent> itemEvent = new MutableValue<>(null);
    private Map<String, LandscapeViewItem> itemsById = new HashMap<>();
    private LandscapeItem selectedItem;
    private int selectedPosition;

    public MutableValue<LandscapeItemEvent> getItemEvent() {
        return itemEvent;
    }

    /**
     * The categories, by id, that the items belong to.
     */
    public void setItemsById(Map<String, LandscapeViewItem> map) {
        itemsById = map;
    }

    public void selectItem(int position, LandscapeItem item) {
        unselect();
        selectedItem = item;
        selectedPosition = position;
        item.selected = true;
        dispatchUpdate(position, item);
        itemEvent.setValue(new LandscapeItemEvent(true, item));
    }

    public void onItemClicked(int position, LandscapeItem item) {
        unselect();
        itemEvent.setValue(new LandscapeItemEvent(false, item));
    }

    private void unselect() {
        if (selectedItem == null) {
            return;
        }
        selectedItem.selected = false;
        dispatchUpdate(selectedPosition, selectedItem);
        selectedItem = null;
    }

    private void dispatchUpdate(int position, LandscapeItem item) {
        LandscapeViewItem category = itemsById.get(item.categoryId);
        List<LandscapeItem> items = category == null ? null : category.items;
        LandscapeItemUpdate update = new LandscapeItemUpdate(item.categoryId, items == null ? position : items.indexOf(item));
        update.updated = true;
        itemUpdateEvent.dispatch(update);
    }

    public void dispose() {
        itemUpdateEvent.removeAll();
    }
}
