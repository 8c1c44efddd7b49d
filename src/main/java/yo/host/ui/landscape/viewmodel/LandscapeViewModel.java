package yo.host.ui.landscape.viewmodel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.util.List;

import rs.lib.RsSystemContext;
import rs.lib.android.permission.PermissionHelper;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Signal;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeSource;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.host.ui.landscape.holders.LandscapeViewItem;
import yo.host.ui.landscape.repository.LoadResult;
import yo.host.ui.landscape.repository.ViewItemRepository;
import yo.host.ui.landscape.transfer.LandscapeImportTask;
import yo.host.ui.landscape.viewmodel.data.category.CategoryResult;
import yo.host.ui.landscape.viewmodel.state.ConfirmDialogState;
import yo.host.ui.landscape.viewmodel.state.LandscapeAction;
import yo.host.ui.landscape.viewmodel.state.LandscapeItemEvent;
import yo.host.ui.landscape.viewmodel.state.LandscapeProgressState;
import yo.host.ui.landscape.viewmodel.state.ListLoadingState;
import yo.host.ui.landscape.viewmodel.state.PermissionState;
import yo.host.ui.landscape.viewmodel.state.ScrollState;
import yo.host.ui.landscape.viewmodel.state.ToastMessage;
import yo.host.ui.landscape.viewmodel.state.event.LandscapeItemUpdate;
import yo.host.ui.landscape.viewmodel.state.event.ViewVisibilityEvent;

/**
 * The landscape organizer's data and decisions. It shows the categories of ViewItemRepository
 * (the showcase's load state as a last row), and decides what each tap does:
 * <ul>
 * <li>a tap selects and highlights the landscape and opens it: getOpenedItem() tells the
 * organizer's caller; a paid landscape, while the full version is not owned, asks to unlock it
 * instead, and "Unlock" starts the purchase (request codes 11-13), after which the landscape opens
 * only if the licence now says so;</li>
 * <li>a long press opens the landscape's card (16), whose "Open" opens it; on one of the user's own
 * landscapes it selects it for actions instead;</li>
 * <li>a category header opens the category page (17), whose pick opens the landscape;</li>
 * <li>Add picks a photo (4) for the editor (9), Edit opens the selected own landscape in the editor
 * (7), Restore asks for the folder of landscapes to restore;</li>
 * <li>the action mode of one of the user's landscapes opens it in the editor (7), opens its
 * properties there (5) or shares its file (6);</li>
 * <li>a landscape file that another app hands over is imported into the recent landscapes.</li>
 * </ul>
 */
public class LandscapeViewModel extends ViewModel {
    public static final int REQUEST_UNLOCK = 11;
    public static final int REQUEST_PICK_PHOTO = 4;
    public static final int REQUEST_PROPERTIES = 5;
    public static final int REQUEST_SHARE = 6;
    public static final int REQUEST_EDIT = 7;
    public static final int REQUEST_NEW_PHOTO = 9;
    public static final int REQUEST_CARD = 16;
    public static final int REQUEST_CATEGORY = 17;
    /**
     * The authority of the FileProvider that shares landscape files.
     */
    public static final String FILE_PROVIDER = "yo.app.fileprovider";

    public final Signal<LandscapeItemUpdate> itemUpdateEvent = new Signal<>();
    private final Signal<LandscapeItemEvent> actionModeEvent = new Signal<>();
    private final ActionModeModel actionModeModel = new ActionModeModel();
    private final ObservableValue<LandscapeProgressState> progress = new ObservableValue<>();
    private final ObservableValue<ViewVisibilityEvent> topSectionVisibility = new ObservableValue<>();
    private final ObservableValue<Boolean> categoriesUpdate = new ObservableValue<>();
    private final ObservableValue<CategoryResult> categoryUpdate = new ObservableValue<>();
    private final ObservableValue<PermissionState> permissionRequest = new ObservableValue<>();
    private final ObservableValue<LandscapeAction> action = new ObservableValue<>();
    private final ObservableValue<ToastMessage> toast = new ObservableValue<>();
    private final ObservableValue<Integer> scrollToCategory = new ObservableValue<>();
    private final ObservableValue<ScrollState> scrollState = new ObservableValue<>();
    private final ObservableValue<Boolean> hintVisibility = new ObservableValue<>();
    private final ObservableValue<ConfirmDialogState> unlockDialog = new ObservableValue<>();
    private final ObservableValue<ConfirmDialogState> confirmDialog = new ObservableValue<>();
    private final ObservableValue<Boolean> restoreRequest = new ObservableValue<>();
    private final ObservableValue<List<LandscapeViewItem>> categories = new ObservableValue<>();
    private final ObservableValue<ListLoadingState> loadingState = new ObservableValue<>();
    private final ObservableValue<PermissionState> secondaryPermissionState = new ObservableValue<>();
    private final ObservableValue<LandscapeItem> openedItem = new ObservableValue<>();
    private final PermissionState primaryPermissionState = new PermissionState(123, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "Storage permission required", grantResults -> onAddClick());

    private final ViewItemRepository repository = new ViewItemRepository();
    private final Observer<List<LandscapeViewItem>> itemsObserver = this::onItemsChanged;
    private final Observer<CategoryResult> categoryResultObserver = this::onCategoryResult;
    private final Observer<LoadResult<List<LandscapeViewItem>>> showcaseObserver = this::onShowcaseResult;
    private final Observer<Boolean> actionModeObserver = on -> {
        if (!on) selectedForActions = null;
    };
    private LandscapeSource source;
    private boolean observing;
    private boolean started;
    private boolean scrolledToSelection;
    /**
     * The landscape selected for actions, while the action mode is on.
     */
    private LandscapeItem selectedForActions;
    /**
     * The paid landscape waiting for the purchase.
     */
    private LandscapeItem lockedItem;

    /**
     * args: the extras of LandscapeSource. The landscape picked last is kept in saved.
     */
    public void init(Bundle args, Bundle saved) {
        if (source == null) {
            source = LandscapeSource.fromBundle(args != null ? args : new Bundle());
            if (saved != null && saved.containsKey("landscapeId")) {
                source.landscapeId = saved.getString("landscapeId");
            }
            repository.setLandscapeSettings(source);
        }
        if (!observing) {
            observing = true;
            repository.getItemsLiveData().observeForever(itemsObserver);
            repository.getCategoryResultLiveData().observeForever(categoryResultObserver);
            repository.getShowcaseRepository().getResultLiveData().observeForever(showcaseObserver);
            actionModeModel.state.observeForever(actionModeObserver);
        }
        topSectionVisibility.setValue(new ViewVisibilityEvent(false));
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        repository.loadItems();
    }

    public void dispose() {
        if (!observing) {
            return;
        }
        observing = false;
        repository.getItemsLiveData().removeObserver(itemsObserver);
        repository.getCategoryResultLiveData().removeObserver(categoryResultObserver);
        repository.getShowcaseRepository().getResultLiveData().removeObserver(showcaseObserver);
        actionModeModel.state.removeObserver(actionModeObserver);
    }

    @Override
    protected void onCleared() {
        dispose();
        repository.stopObserving();
    }

    private void onItemsChanged(List<LandscapeViewItem> items) {
        for (LandscapeViewItem category : items) {
            updateCategory(category);
        }
        categories.setValue(items);
        categoriesUpdate.setValue(true);
    }

    private void onCategoryResult(CategoryResult result) {
        LandscapeViewItem category = repository.getCategoryItem(result.categoryId);
        if (category != null) {
            updateCategory(category);
        }
        categoryUpdate.setValue(result);
    }

    private void onShowcaseResult(LoadResult<List<LandscapeViewItem>> result) {
        loadingState.setValue(new ListLoadingState(result.isLoading(), result.isError()));
        if (categories.getValue() != null) {
            categoriesUpdate.setValue(true);
        }
    }

    /**
     * Marks the selected landscape, and sets the row's buttons: the user's own landscapes offer
     * Add, Edit once there are some, and Restore while the storage permission is missing.
     */
    private void updateCategory(LandscapeViewItem category) {
        for (LandscapeItem item : category.items) {
            item.selected = item.landscapeId.equals(source.landscapeId);
        }
        if ("native".equals(category.id)) {
            category.layoutType = 0;
        }
        if ("author".equals(category.id)) {
            category.isAddable = category.actionVisible;
            category.isEditable = category.hasItems;
            category.isRestorable = category.needsPermission;
        }
    }

    public void onItemClick(int position, LandscapeItem item) {
        if (item.isStub) {
            return;
        }
        if (selectedForActions != null) {
            endSelection();
            return;
        }
        if (item.paid && !Host.geti().getModel().getLicenseManager().isLicensed()) {
            lockedItem = item;
            unlockDialog.setValue(new ConfirmDialogState(true));
            return;
        }
        openItem(item);
    }

    /**
     * Selects and highlights the landscape, and hands it to the organizer's caller.
     */
    private void openItem(LandscapeItem item) {
        source.landscapeId = item.landscapeId;
        List<LandscapeViewItem> list = categories.getValue();
        if (list != null) {
            for (LandscapeViewItem category : list) {
                for (int i = 0; i < category.items.size(); i++) {
                    LandscapeItem it = category.items.get(i);
                    boolean selected = it.landscapeId.equals(item.landscapeId);
                    boolean highlighted = it == item;
                    if (it.selected != selected || it.highlighted != highlighted) {
                        it.selected = selected;
                        it.highlighted = highlighted;
                        LandscapeItemUpdate update = new LandscapeItemUpdate(category.id, i);
                        update.updated = true;
                        itemUpdateEvent.dispatch(update);
                    }
                }
            }
        }
        item.selected = true;
        item.highlighted = true;
        openedItem.setValue(item);
    }

    public boolean onItemLongClick(int position, LandscapeItem item) {
        if (item.isStub) {
            return false;
        }
        if (BuildFlags.landscapeEditing && item.editable) {
            selectedForActions = item;
            LandscapeItemEvent event = new LandscapeItemEvent(true, item);
            event.onAction = this::onItemAction;
            actionModeEvent.dispatch(event);
            return true;
        }
        LandscapeAction card = new LandscapeAction(REQUEST_CARD);
        card.extras.putParcelable("item", item);
        action.setValue(card);
        return true;
    }

    /**
     * An action of the action mode, for the landscape selected for actions.
     */
    private void onItemAction(int requestCode) {
        LandscapeItem item = selectedForActions;
        if (item == null) {
            return;
        }
        endSelection();
        Uri uri = Uri.parse(item.landscapeId);
        LandscapeAction action = new LandscapeAction(requestCode);
        if (requestCode == REQUEST_SHARE) {
            if ("file".equals(uri.getScheme())) {
                uri = FileProvider.getUriForFile(RsSystemContext.geti().getContext(), FILE_PROVIDER, new File(uri.getPath()));
            }
            action.extras.putParcelable(Intent.EXTRA_STREAM, uri);
        } else {
            action.uri = uri;
        }
        this.action.setValue(action);
    }

    /**
     * Copies the landscape file into the recent landscapes, which then show it; a failure is told
     * in a toast.
     */
    public void importLandscape(Uri uri) {
        LandscapeImportTask task = new LandscapeImportTask(uri);
        task.onFinishSignal.add(e -> {
            if (task.isSuccess()) {
                // Before the first load, that load lists it.
                if (repository.getItemsLiveData().getValue() != null) {
                    repository.reloadCategory("recent");
                }
            } else if (!task.isCancelled()) {
                toast.setValue(new ToastMessage(task.getError().message, Toast.LENGTH_LONG));
                // Shown once: a recreated organizer does not show it again.
                toast.setValue(null);
            }
        });
        task.start();
    }

    private void endSelection() {
        LandscapeItem item = selectedForActions;
        selectedForActions = null;
        actionModeEvent.dispatch(new LandscapeItemEvent(false, item));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ok = resultCode == Activity.RESULT_OK;
        switch (requestCode) {
            case REQUEST_CARD:
                if (ok) {
                    LandscapeItem item = data.getParcelableExtra("item");
                    LandscapeItem found = repository.findItemInCategory(item.categoryId, item.landscapeId);
                    onItemClick(-1, found != null ? found : item);
                }
                break;
            case REQUEST_CATEGORY:
                if (ok) {
                    LandscapeItem found = repository.findItemInCategory(data.getStringExtra("categoryId"), data.getStringExtra("landscapeId"));
                    if (found != null) {
                        openItem(found);
                    }
                } else if (resultCode == REQUEST_UNLOCK) {
                    action.setValue(new LandscapeAction(REQUEST_UNLOCK));
                }
                break;
            case REQUEST_UNLOCK:
            case 12:
            case 13:
                // The store answers through the licence.
                LandscapeItem item = lockedItem;
                lockedItem = null;
                if (item != null && Host.geti().getModel().getLicenseManager().isLicensed()) {
                    openItem(item);
                }
                break;
            case REQUEST_PICK_PHOTO:
                if (ok && data != null && data.getData() != null) {
                    LandscapeAction editor = new LandscapeAction(REQUEST_NEW_PHOTO);
                    editor.uri = data.getData();
                    action.setValue(editor);
                }
                break;
            case REQUEST_PROPERTIES:
            case REQUEST_EDIT:
            case REQUEST_NEW_PHOTO:
                repository.reloadCategory("author");
                break;
        }
    }

    /**
     * A dismissed unlock dialog is cleared; one still showing shows again in a recreated organizer.
     */
    public void onUnlockDismissed() {
        unlockDialog.setValue(null);
    }

    public void onUnlockConfirmed() {
        unlockDialog.setValue(new ConfirmDialogState(false));
        action.setValue(new LandscapeAction(REQUEST_UNLOCK));
    }

    /**
     * A handled action is cleared, so that a recreated organizer does not start it again.
     */
    public void onActionHandled(LandscapeAction action) {
        this.action.setValue(null);
    }

    public void onCategoryHeaderClick(LandscapeViewItem category) {
        LandscapeAction page = new LandscapeAction(REQUEST_CATEGORY);
        page.extras.putString("categoryId", category.id);
        action.setValue(page);
    }

    public void onAddClick() {
        if (!PermissionHelper.hasPermission(RsSystemContext.geti().getContext(), primaryPermissionState.permission)) {
            permissionRequest.setValue(primaryPermissionState);
            // Asked once: a recreated organizer does not ask again.
            permissionRequest.setValue(null);
            return;
        }
        action.setValue(new LandscapeAction(REQUEST_PICK_PHOTO));
    }

    /**
     * Opens the selected one of the user's landscapes in the editor.
     */
    public void onEditClick() {
        LandscapeItem item = selectedForActions;
        LandscapeViewItem author = repository.getCategoryItem("author");
        for (int i = 0; item == null && author != null && i < author.items.size(); i++) {
            if (author.items.get(i).selected) item = author.items.get(i);
        }
        if (item == null) {
            return;
        }
        LandscapeAction editor = new LandscapeAction(REQUEST_EDIT);
        editor.uri = Uri.parse(item.landscapeId);
        action.setValue(editor);
    }

    /**
     * The link invites to create a landscape, as Add does.
     */
    public void onLinkClick(LandscapeViewItem category) {
        onAddClick();
    }

    public void onRestoreClick() {
        if (!PermissionHelper.hasPermission(RsSystemContext.geti().getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionState state = new PermissionState(124, Manifest.permission.READ_EXTERNAL_STORAGE,
                    "Storage permission required", grantResults -> onRestoreClick());
            secondaryPermissionState.setValue(state);
            permissionRequest.setValue(state);
            permissionRequest.setValue(null);
            return;
        }
        restoreRequest.setValue(true);
        restoreRequest.setValue(null);
    }

    public void onRestored() {
        repository.reloadCategory("author");
    }

    public void onRetryClick() {
        repository.getShowcaseRepository().load(2);
    }

    public void onConfirmYes() {
        confirmDialog.setValue(new ConfirmDialogState(false));
    }

    public void onProgressCancel() {
        progress.setValue(new LandscapeProgressState(false));
    }

    public boolean onBackPressed() {
        if (selectedForActions != null) {
            endSelection();
            return true;
        }
        return false;
    }

    /**
     * Scrolls to the selected landscape once its category row is there.
     */
    public void onLastCategoryBound() {
        List<LandscapeViewItem> list = categories.getValue();
        if (scrolledToSelection || list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            List<LandscapeItem> items = list.get(i).items;
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).selected) {
                    scrolledToSelection = true;
                    ScrollState state = new ScrollState();
                    state.scrollCategory = true;
                    state.categoryIndex = i;
                    state.itemIndex = j;
                    scrollState.setValue(state);
                    return;
                }
            }
        }
    }

    public void onCategoriesScrollStart() {
        hintVisibility.setValue(false);
    }

    public void onItemsScrollStart() {
        hintVisibility.setValue(false);
    }

    /**
     * Thumbnails, the screen and the licence (bought in the store meanwhile) change the rows.
     */
    public void onThumbnailsChanged() {
        refresh();
    }

    public void onConfigurationChanged() {
        refresh();
    }

    public void onResume() {
        refresh();
    }

    public void onShown() {
        refresh();
    }

    public void onHidden() {
        if (selectedForActions != null) {
            endSelection();
        }
    }

    private void refresh() {
        if (categories.getValue() != null) {
            categoriesUpdate.setValue(true);
        }
    }

    public void saveState(Bundle bundle) {
        if (source != null) {
            bundle.putString("landscapeId", source.landscapeId);
        }
    }

    public LiveData<LandscapeProgressState> getProgress() {
        return progress;
    }

    public LiveData<ViewVisibilityEvent> getTopSectionVisibility() {
        return topSectionVisibility;
    }

    public LiveData<Boolean> getCategoriesUpdate() {
        return categoriesUpdate;
    }

    public LiveData<CategoryResult> getCategoryUpdate() {
        return categoryUpdate;
    }

    public LiveData<PermissionState> getPermissionRequest() {
        return permissionRequest;
    }

    public LiveData<LandscapeAction> getAction() {
        return action;
    }

    public LiveData<ToastMessage> getToast() {
        return toast;
    }

    public LiveData<Integer> getScrollToCategory() {
        return scrollToCategory;
    }

    public LiveData<ScrollState> getScrollState() {
        return scrollState;
    }

    public LiveData<Boolean> getHintVisibility() {
        return hintVisibility;
    }

    public LiveData<ConfirmDialogState> getUnlockDialog() {
        return unlockDialog;
    }

    public LiveData<ConfirmDialogState> getConfirmDialog() {
        return confirmDialog;
    }

    public LiveData<Boolean> getRestoreRequest() {
        return restoreRequest;
    }

    public LiveData<List<LandscapeViewItem>> getCategories() {
        return categories;
    }

    public LiveData<ListLoadingState> getLoadingState() {
        return loadingState;
    }

    public Signal<LandscapeItemEvent> getActionModeEvent() {
        return actionModeEvent;
    }

    public ActionModeModel getActionModeModel() {
        return actionModeModel;
    }

    public PermissionState getPrimaryPermissionState() {
        return primaryPermissionState;
    }

    public ObservableValue<PermissionState> getSecondaryPermissionState() {
        return secondaryPermissionState;
    }

    /**
     * The landscape opened last, for the organizer's caller.
     */
    public LiveData<LandscapeItem> getOpenedItem() {
        return openedItem;
    }
}
