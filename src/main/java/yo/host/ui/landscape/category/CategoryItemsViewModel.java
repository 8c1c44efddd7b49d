/*
 * Backs a screen that lists the landscapes of a single category. loadCategory stores the category
 * id, forwards the interactor's update and item events into this model's signals, attaches
 * forever-observers to the repository's items and category-result values, and starts the load.
 * Every items or category change ends in updateItems, which publishes the matching category's
 * items or sets the empty and error flags. The observers are attached only in loadCategory, so
 * updateItems never runs before the category id is set. onCleared detaches the observers and
 * empties the signals.
 */
package yo.host.ui.landscape.category;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

import rs.lib.Log;
import rs.lib.event.MutableValue;
import rs.lib.core.event.Signal;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.EventListeners;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.LicenseManager;
import yo.host.ui.landscape.LandscapeSource;
import yo.host.ui.landscape.viewmodel.state.LandscapeItemEvent;
import yo.host.ui.landscape.viewmodel.data.category.CategoryResult;
import yo.host.ui.landscape.viewmodel.state.event.LandscapeItemUpdate;
import yo.host.ui.landscape.holders.LandscapeViewItem;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.host.ui.landscape.repository.LoadResult;
import yo.host.ui.landscape.repository.ViewItemRepository;
import yo.host.ui.landscape.transfer.LandscapeInteractor;

/**
 * Shows the items of one category from ViewItemRepository; repository changes reach the view
 * through emptyLiveData, itemsLiveData and errorLiveData.
 */
public final class CategoryItemsViewModel extends AndroidViewModel {
    public final Signal<Object> licenseDialogEvent = new Signal<>();
    public final Signal<LandscapeItem> openItemEvent = new Signal<>();
    public final Signal<LandscapeItemEvent> stateEvent = new Signal<>();
    public final Signal<LandscapeItemUpdate> previewEvent = new Signal<>();
    /**
     * Null until loadCategory sets it to true. True means the view is waiting for data; false
     * means a result was handled, whether items, an empty list or an error.
     */
    private final MutableValue<Boolean> emptyLiveData = new MutableValue<>(null);
    /**
     * True while the showcase that holds the category failed to load.
     */
    public final MutableValue<Boolean> errorLiveData = new MutableValue<>(false);
    /**
     * Holds the items of the matched category. updateItems compares new items with it so an equal
     * list is not set again.
     */
    private MutableValue<List<LandscapeItem>> itemsLiveData = new MutableValue<>(null);
    private final ViewItemRepository repository = new ViewItemRepository();
    /**
     * Replaced only when updateItems publishes new items. categoryNameLazy reads its name.
     */
    public LandscapeViewItem categoryViewItem;

    private String category;
    private final LandscapeInteractor interactor;
    private final Observer stateObserver;
    private final Observer itemsObserver;

    /**
     * Computed on the first getCategoryName call and kept afterwards, even if categoryViewItem is
     * later replaced. It throws if the name is null at that moment.
     */
    private final Lazy<String> categoryNameLazy;

    public CategoryItemsViewModel(Application application) {
        super(application);
        this.interactor = new LandscapeInteractor();

        categoryNameLazy = LazyKt.lazy(() -> {
            // Precondition: updateItems must already have set categoryViewItem, because its name
            // is read directly here.
            LandscapeViewItem categoryViewItem = getCategoryViewItem();
            String name = categoryViewItem.name;
            if (name == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return name;
        });

        // Casts each raw value to CategoryResult and hands it to updateCategory.
        stateObserver = new Observer() {
            @Override
            public void onChanged(Object arg) {
                CategoryResult state = (CategoryResult) arg;
                handleState(state);
            }

            public final void handleState(CategoryResult state) {
                CategoryItemsViewModel.this.updateCategory(state);
            }
        };

        // Casts each raw value to a list of LandscapeViewItem and hands it to updateItems.
        itemsObserver = new Observer() {
            @Override
            public void onChanged(Object arg) {
                List<LandscapeViewItem> items = (List<LandscapeViewItem>) arg;
                handleItems(items);
            }

            public final void handleItems(List<LandscapeViewItem> items) {
                CategoryItemsViewModel.this.updateItems(items);
            }
        };
    }

    public final MutableValue<Boolean> getEmptyLiveData() {
        return this.emptyLiveData;
    }

    public final MutableValue<List<LandscapeItem>> getItemsLiveData() {
        return this.itemsLiveData;
    }

    public final LandscapeViewItem getCategoryViewItem() {
        return categoryViewItem;
    }

    public final LandscapeInteractor getInteractor() {
        return interactor;
    }

    public final void loadCategory(String category) {
        this.category = category;
        emptyLiveData.setValue(true);
        // A new view hears the error when it is told again.
        errorLiveData.setValue(false);

        // Each interactor item update is re-sent through previewEvent, so views listen to this
        // model rather than to the interactor.
        interactor.itemUpdateEvent.add(EventListeners.create((Function1<LandscapeItemUpdate, Unit>) e -> {
            previewEvent.dispatch(e);
            return Unit.INSTANCE;
        }));

        // Each interactor item event is re-sent through stateEvent.
        interactor.getItemEvent().add(EventListeners.create((Function1<LandscapeItemEvent, Unit>) event -> {
            stateEvent.dispatch(event);
            return Unit.INSTANCE;
        }));

        // The settings come from an empty Bundle, not from this screen's arguments.
        repository.setLandscapeSettings(LandscapeSource.fromBundle(new Bundle()));
        // observeForever has no lifecycle owner, so these observers stay attached until onCleared
        // removes them.
        repository.getItemsLiveData().observeForever(itemsObserver);
        repository.getCategoryResultLiveData().observeForever(stateObserver);
        repository.loadItems();
    }

    @Override
    protected void onCleared() {
        // The observers are removed before the repository stops and the interactor is disposed, so
        // no late value calls back into a cleared model.
        repository.getItemsLiveData().removeObserver(itemsObserver);
        repository.getCategoryResultLiveData().removeObserver(stateObserver);
        repository.stopObserving();
        interactor.dispose();
        licenseDialogEvent.removeAll();
        openItemEvent.removeAll();
        stateEvent.removeAll();
        previewEvent.removeAll();
    }

    private final void updateCategory(CategoryResult state) {
        Log.d("CategoryItemsViewModel", "onCategoryUpdated:");
        // While the result is still loading nothing happens. A finished result re-runs updateItems
        // with the repository's current items, which must be non-null by then.
        if (state.loading) {
            return;
        }
        List<LandscapeViewItem> items = repository.getItemsLiveData().getValue();
        if (items == null) {
            throw new IllegalStateException("Required value was null.");
        }
        updateItems(items);
    }

    /**
     * An empty list only clears the empty flag. Otherwise the entry whose categoryId equals
     * category is used. While the showcase is loading a missing entry is skipped; when it failed
     * the error is told; else it throws.
     */
    private final void updateItems(List<LandscapeViewItem> items) {
        Log.d("CategoryItemsViewModel", "onItemsUpdated: count=" + items.size());
        if (items.isEmpty()) {
            emptyLiveData.setValue(false);
            return;
        }
        // This is a linear search, and the first entry whose id equals category wins. areEqual
        // also treats a null category and a null id as equal.
        LandscapeViewItem categoryItem = null;
        Iterator<LandscapeViewItem> it = items.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            LandscapeViewItem item = it.next();
            if (Intrinsics.areEqual(category, item.id)) {
                categoryItem = item;
                break;
            }
        }

        // If there is no match while the showcase is still loading, the method waits for the next
        // update and leaves both flags unchanged.
        if (categoryItem == null) {
            if (repository.isShowcaseLoading()) {
                return;
            }
        }
        LoadResult<?> showcase = repository.getShowcaseRepository().getResultLiveData().getValue();
        if (categoryItem == null && showcase != null && showcase.isError()) {
            emptyLiveData.setValue(false);
            errorLiveData.setValue(true);
            return;
        }
        if (categoryItem == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // A hidden category publishes nothing and leaves the empty flag as it was.
        if (categoryItem.hidden) {
            return;
        }
        // If an equal list is already held, only the empty flag is cleared and itemsLiveData is
        // not set again.
        if (Intrinsics.areEqual(itemsLiveData.getValue(), categoryItem.items)) {
            emptyLiveData.setValue(false);
            return;
        }
        // categoryViewItem is replaced together with the published items, so both always describe
        // the same category.
        this.categoryViewItem = categoryItem;
        emptyLiveData.setValue(false);
        itemsLiveData.setValue(categoryItem.items);
    }

    /**
     * Loads the showcase again after it failed.
     */
    public final void retry() {
        // The flags are reset before the load call, so the view shows the waiting state instead of
        // the old error.
        errorLiveData.setValue(false);
        emptyLiveData.setValue(true);
        repository.getShowcaseRepository().load(2);
    }

    /**
     * Returns true only when landscape editing is built in, the item is editable and the
     * interactor's current event is not locked. Before selecting, the interactor receives the
     * repository's id-to-item map.
     */
    public final boolean selectItem(int absPosition, LandscapeItem viewItem) {
        if (!BuildFlags.landscapeEditing) {
            return false;
        }

        LandscapeItemEvent itemEvent = interactor.getItemEvent().getValue();
        if (!viewItem.editable || (itemEvent != null && itemEvent.locked)) {
            return false;
        } else {
            interactor.setItemsById(repository.getItemMap());
            interactor.selectItem(absPosition, viewItem);
            return true;
        }
    }

    public final void onItemClicked(int index, LandscapeItem item) {
        // While the interactor's event is locked, a click goes to the interactor instead of
        // opening anything.
        LandscapeItemEvent event = interactor.getItemEvent().getValue();
        if (event != null && event.locked) {
            interactor.onItemClicked(index, item);
            return;
        }

        HostModel hostModel = Host.geti().getModel();
        LicenseManager licenseManager = hostModel.getLicenseManager();
        // A paid item without a license raises licenseDialogEvent with a null payload; any other
        // item is sent through openItemEvent.
        if (item.paid) {
            if (!licenseManager.isLicensed()) {
                licenseDialogEvent.dispatch(null);
                return;
            }
        }
        openItemEvent.dispatch(item);
    }

    public final String getCategoryName() {
        return categoryNameLazy.getValue();
    }

    /**
     * Always returns false, whatever BuildFlags.landscapeEditing says.
     */
    public final boolean isEditable() {
        return false;
    }
}
