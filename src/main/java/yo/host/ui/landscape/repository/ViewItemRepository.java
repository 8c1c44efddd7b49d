/*
 * Builds the list of landscape categories shown to the user and publishes it through LiveData,
 * then keeps it current as sources report back. loadItems assembles the categories in a fixed
 * order (live, random, nearby, my landscapes, recent, then showcase), optionally with ad banners,
 * and publishes the list at once. The "author" and "recent" categories are filled later:
 * reloadCategory marks them loading, loadCategory fetches their items in a BackgroundTask, and
 * doFinish copies them into the category and posts a CategoryResult on a second LiveData. Showcase
 * categories that arrive after loadItems are appended by an observer that stays registered until
 * stopObserving. setLandscapeSettings must be called before loadItems, which reads those settings.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.RsSystemContext;
import rs.lib.AppFlags;
import rs.lib.Log;
import rs.lib.android.permission.PermissionHelper;
import rs.lib.core.BuildFlags;
import rs.lib.mp.task.TaskEvent;
import rs.lib.collections.CollectionUtil;
import rs.lib.collections.Predicate;
import rs.lib.dates.LocaleStrings;
import rs.lib.concurrent.BackgroundTask;
import rs.lib.util.GeneralUtil;

import yo.host.Host;
import yo.host.HostLandscape;
import yo.host.ui.landscape.LandscapeSource;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.host.ui.landscape.holders.LandscapeItemFactory;
import yo.host.ui.landscape.holders.LandscapeViewItem;
import yo.host.ui.landscape.viewmodel.ObservableValue;
import yo.host.ui.landscape.viewmodel.data.category.CategoryResult;
import yo.skyeraser.core.LandscapeFolder;
import yo.skyeraser.util.ThreadUtil;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.server.LandscapeServer;

/**
 * Prepares landscape collection items for showing.
 * <p>
 * A collection consists of categories. Each category may have zero or more landscape items.
 */
public class ViewItemRepository {
    private Context context = RsSystemContext.geti().getContext();
    private LandscapeSource landscapeSettings;
    private final NearbyItemsSource nearbyLandscapes;
    private final LiveItemsSource nativeLandscapes;
    private final ImportedLandscapeRepository recentLandscapes;
    private final UserLandscapeRepository authorLandscapes;
    private final ShowcaseSource showcaseRepository;
    /**
     * Category id to category object, kept alongside the published list; the showcase observer
     * checks it so a category already shown is never appended a second time.
     */
    private Map<String, LandscapeViewItem> itemMap = new HashMap<>();
    /**
     * Whole category list; each change publishes a new list, except for an empty-result removal in
     * loadCategory.
     */
    private MutableLiveData<List<LandscapeViewItem>> itemsLiveData = new ObservableValue<>();
    /**
     * Per-category updates from loadCategory and reloadRandomCategory, so observers can refresh
     * one row instead of the whole list.
     */
    private MutableLiveData<CategoryResult> categoryResultLiveData = new ObservableValue<>();
    private final Observer<LoadResult<List<LandscapeViewItem>>> showcaseObserver = new Observer<LoadResult<List<LandscapeViewItem>>>() {
        // Appends showcase categories that arrive after loadItems has published its list; a result
        // that is still loading is ignored and an error counts as no categories.
        @Override
        public void onChanged(LoadResult<List<LandscapeViewItem>> loadResult) {
            if (loadResult.isLoading()) {
                return;
            }

            List<LandscapeViewItem> newShowcaseItems = loadResult.getData();
            if (loadResult.isError()) {
                newShowcaseItems = Collections.emptyList();
            }

            List<LandscapeViewItem> baseLiveDataList = itemsLiveData.getValue();
            // Nothing has been published yet, so loadItems will pick up the showcase result itself
            // when it runs.
            if (baseLiveDataList == null) {
                return;
            }

            List<LandscapeViewItem> newList = new ArrayList<>(baseLiveDataList);
            for (int i = 0; i < newShowcaseItems.size(); i++) {
                LandscapeViewItem newShowcaseItem = newShowcaseItems.get(i);
                // Categories already in itemMap (for example added by loadItems from an earlier
                // success) are skipped, as are categories with no items.
                if (!itemMap.containsKey(newShowcaseItem.id) && !newShowcaseItem.items.isEmpty()) {
                    itemMap.put(newShowcaseItem.id, newShowcaseItem);
                    newList.add(newShowcaseItem);
                }
            }

            // A fresh copy is published, so the list held by observers is not changed in place.
            itemsLiveData.setValue(newList);
        }
    };

    public ViewItemRepository() {
        GeneralUtil.processWorkerTasks();
        recentLandscapes = new ImportedLandscapeRepository(context);
        nativeLandscapes = new LiveItemsSource(context);
        nearbyLandscapes = new NearbyItemsSource();
        authorLandscapes = new UserLandscapeRepository(context);
        showcaseRepository = Host.geti().getModel().getShowcase();
        // observeForever keeps this observer registered with no lifecycle owner; stopObserving is
        // the only place it is removed.
        showcaseRepository.getResultLiveData().observeForever(showcaseObserver);
    }

    public void stopObserving() {
        showcaseRepository.getResultLiveData().removeObserver(showcaseObserver);
    }

    public boolean isShowcaseLoading() {
        LoadResult<List<LandscapeViewItem>> result = showcaseRepository.getResultLiveData().getValue();
        return result != null && result.isLoading();
    }

    /**
     * Requires landscapeSettings to be set. In limited mode the random, author and recent
     * categories are left out, and nearby is shown only when its source returns items.
     */
    public void loadItems() {
        GeneralUtil.processWorkerTasks();
        Log.log("ViewItemRepository", "loadItems: showcaseEnabled=%b", LandscapeShowcaseRepository.sIsEnabled);
        long start = System.currentTimeMillis();
        List<LandscapeViewItem> items = new ArrayList<>();

        LandscapeViewItem category = new LandscapeViewItem("native", LocaleStrings.get("Live landscapes"));
        itemMap.put(category.id, category);
        List<LandscapeItem> landscapes = nativeLandscapes.getItems();
        category.items = landscapes;
        items.add(category);

        if (!AppFlags.limitedMode) {
            category = new LandscapeViewItem("random", LocaleStrings.get("Random"));
            // The random category is shown selected when the current setting is the "#random"
            // pseudo id.
            if ("#random".equals(landscapeSettings.landscapeId)) {
                category.selected = true;
            }
            itemMap.put(category.id, category);
            LandscapeItem landscape = new yo.host.ui.landscape.holders.LandscapeItem("random", "#random");
            landscape.thumbnailUrl = getHomeThumbnailUrl();
            landscapes = new ArrayList<>(1);
            landscapes.add(landscape);
            category.items = landscapes;
            items.add(category);
        }

        category = new LandscapeViewItem("near", LocaleStrings.get("Nearby"));
        category.nearby = true;
        itemMap.put(category.id, category);
        nearbyLandscapes.setLocationId(landscapeSettings.locationId);
        landscapes = nearbyLandscapes.getItems();
        if (!landscapes.isEmpty()) {
            category.items = landscapes;
            items.add(category);
        }

        category = new LandscapeViewItem("author", LocaleStrings.get("My landscapes"));
        // Starts as an empty category that needs permission; updateCategory recomputes these flags
        // once the author items are loaded.
        category.hasItems = false;
        category.needsPermission = true;
        category.actionVisible = !landscapeSettings.readOnly;
        category.items = Collections.emptyList();

        // Storage counts as usable when write permission is granted or, under scoped storage, when
        // external storage is available.
        boolean permissionGranted = PermissionHelper.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (Log.scopedStorage) {
            permissionGranted |= Host.geti().getModel().getExternalStorage().isAvailable();
        }
        if (permissionGranted) {
            // When the selected landscape is in the user's own folder, the row shows that item
            // right away plus two placeholders while the full list loads, and the action is hidden
            // because a selection is present.
            if (landscapeSettings.getSelectedLandscapeId() != null && isMyLandscapeUrl(landscapeSettings.getSelectedLandscapeId())) {
                category.actionVisible = false;
                category.containsSelected = true;
                category.items = new ArrayList<>();
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeSettings.getSelectedLandscapeId());
                LandscapeFolder folder = new LandscapeFolder(context);
                LandscapeItem item = FileLandscapeLoader.createViewItem("author", landscapeInfo, folder);
                category.items.add(item);

                for (int i = 0; i < 2; i++) {
                    LandscapeItem placeholder = yo.host.ui.landscape.holders.LandscapeItemFactory.createPlaceholder("author", Integer.toString(i));
                    category.items.add(placeholder);
                }
            }
            else {
                // Without a selected own landscape the row shows a loading state until
                // reloadCategory("author") completes.
                category.loading = true;
            }
        }

        if (!AppFlags.limitedMode) {
            items.add(category);
            // The category is registered before reloadCategory runs, because loadCategory looks it
            // up by id and stops if it is missing.
            putCategoryItem(category);
            if (permissionGranted) {
                reloadCategory("author");
            }
        }
        category = new LandscapeViewItem("recent", LocaleStrings.get("Recent"));
        category.items = Collections.emptyList();
        if (!AppFlags.limitedMode) {
            category.loading = true;
        }

        if (!AppFlags.limitedMode) {
            itemMap.put(category.id, category);
            items.add(category);
            // itemMap is updated first for the same reason: reloadCategory finds the category by
            // id, and with no entry it would call addRecentCategory instead.
            reloadCategory("recent");
        }

        LoadResult<List<LandscapeViewItem>> result = showcaseRepository.getResultLiveData().getValue();
        // Showcase categories are added here only from a successful result already available. With
        // no result yet, a load is started and the observer appends the categories when they
        // arrive; a failed result is loaded again. A loading or failed result adds nothing here.
        if (LandscapeShowcaseRepository.sIsEnabled && result != null && result.isSuccess()) {
            List<LandscapeViewItem> showcaseItems = result.getData();
            if (showcaseItems != null) {
                for (int i = 0; i < showcaseItems.size(); i++) {
                    category = showcaseItems.get(i);
                    itemMap.put(category.id, category);
                    items.add(category);
                }
            }
        }
        else if (LandscapeShowcaseRepository.sIsEnabled && (result == null || result.isError())) {
            showcaseRepository.load(2);
        }

        // Banners are inserted after all categories are collected so their positions are counted
        // over the final list.
        if (Host.geti().getModel().getAds().isEnabled()) {
            items = insertAds(items);
        }
        Log.log("ViewItemRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - start);
        itemsLiveData.setValue(items);
    }

    private boolean isMyLandscapeUrl(String url) {
        if (Log.scopedStorage) {
            return url.startsWith(Host.geti().getModel().getExternalStorage().getDirectory("my").getUri().toString());
        }
        return url.startsWith("file://" + new LandscapeFolder(context).getPath(1));
    }

    /**
     * Example: five categories A..E give A, B, C, middle banner, D, E, bottom banner; two
     * categories give A, B, bottom banner only; an empty source gives an empty list.
     */
    private List<LandscapeViewItem> insertAds(List<LandscapeViewItem> source) {
        List<LandscapeViewItem> items = new ArrayList<>();
        // One banner after the first three categories, one at the end
        for (int i = 0; i < source.size(); i++) {
            if (i == 3) {
                items.add(createBannerItem("ca-app-pub-0000000000000000/AD_UNIT_ID_MIDDLE"));
            }
            items.add(source.get(i));
            if (i == source.size() - 1) {
                items.add(createBannerItem("ca-app-pub-0000000000000000/AD_UNIT_ID_BOTTOM"));
            }
        }
        return items;
    }

    /**
     * Reloads the items of the given category.
     */
    public void reloadCategory(String category) {
        Log.log("ViewItemRepository", "reloadCategoryItems: %s", category);
        GeneralUtil.processWorkerTasks();
        if ("random".equals(category)) {
            reloadRandomCategory();
            return;
        }
        // Looked up before addRecentCategory runs, so a freshly re-added recent category keeps its
        // own loading flag and is not re-published here.
        LandscapeViewItem categoryItem = getCategoryItem(category);
        if (categoryItem == null && "recent".equals(category)) {
            addRecentCategory();
        }
        if (categoryItem != null && categoryItem.items.isEmpty()) {
            List<LandscapeViewItem> newItems = itemsLiveData.getValue();
            if (newItems != null) {
                categoryItem.loading = true;
                itemsLiveData.setValue(newItems);
            }
        }
        // Runs even when categoryItem is null; loadCategory repeats the lookup and logs and
        // returns if the category is still missing.
        loadCategory(category);
    }

    /**
     * Banner rows reuse the category type with the fixed id "banner" and an empty title; only
     * bannerId tells them apart.
     */
    public LandscapeViewItem createBannerItem(String bannerId) {
        LandscapeViewItem result = new LandscapeViewItem("banner", "");
        result.bannerId = bannerId;
        return result;
    }

    private void reloadRandomCategory() {
        // Requires the random category from loadItems with its single item; it is absent in
        // limited mode.
        LandscapeItem item = itemMap.get("random").items.get(0);
        String thumbUrl = getHomeThumbnailUrl();
        // A result is posted only when the home landscape or photo changed since the thumbnail was
        // last set.
        if (!item.thumbnailUrl.equals(thumbUrl)) {
            item.thumbnailUrl = thumbUrl;
            CategoryResult result = new CategoryResult("random");
            result.changed = true;
            categoryResultLiveData.setValue(result);
        }
    }

    /**
     * Asynchronously loads the category items and publishes a {@link CategoryResult}.
     */
    private void loadCategory(String category) {
        LandscapeViewItem categoryItem = getCategoryItem(category);
        GeneralUtil.requireNotNull(categoryItem, "Category item missing");
        if (categoryItem == null) {
            Log.logException(new IllegalStateException("Category item missing"));
            return;
        }
        new BackgroundTask<CategoryResult>() {
            @Override
            protected void doRun() {
                if (BuildFlags.debug) {
                    ThreadUtil.sleep(2000L);
                }
                // Null means the category has no loader (only "author" and "recent" do), so no
                // result is set.
                List<LandscapeItem> items = loadCategoryItems(category);
                if (items == null) {
                    return;
                }
                CategoryResult result = new CategoryResult(category);
                // The author row stays visible even with zero items, because it carries the
                // permission and create action; only other categories can be reported empty.
                if (!"author".equals(categoryItem.id)) {
                    result.empty = items.isEmpty();
                }
                // loading is read here before doFinish clears it. Example: a reload of recent that
                // already showed items leaves loading false, so non-empty items give changed =
                // true; a first load with loading = true gives changed = false.
                if (!result.empty && !categoryItem.loading) {
                    result.changed = true;
                }
                setResult(result);
            }

            @Override
            protected void doFinish(TaskEvent e) {
                CategoryResult result = getResult();
                if (result == null) {
                    return;
                }
                categoryItem.loading = false;
                // Copies the freshly loaded items and flags from the source into the category
                // object that the published list holds.
                updateCategory(categoryItem);
                LandscapeItem selectedItem = CollectionUtil.find(categoryItem.items,
                        new CollectionUtil.Condition<LandscapeItem>() {
                            @Override
                            protected boolean condition() {
                                return item.highlighted;
                            }
                        });

                // A highlighted item overrides changed, so the result reports hasHighlighted
                // rather than a plain change.
                if (selectedItem != null) {
                    result.changed = false;
                    result.hasHighlighted = true;
                }
                if (result.empty) {
                    // An empty category is taken out of itemMap and out of the currently published
                    // list object; observers learn of it from the result's empty flag posted next.
                    LandscapeViewItem zeroedItem = itemMap.remove(category);
                    if (zeroedItem != null) {
                        getItemsLiveData().getValue().remove(zeroedItem);
                    }
                }
                categoryResultLiveData.setValue(result);
            }
        }.start();
    }

    /**
     * Uses the selected photo's id when a photo is chosen and its id is known, otherwise the
     * landscape id; either is shortened before the thumbnail URL is resolved.
     */
    private String getHomeThumbnailUrl() {
        HostLandscape landscape = Host.geti().getHome().getLandscape();
        String id = landscape.getId();
        String photoId = landscape.getPhotoId();
        if (landscape.isPhotoSelected() && photoId != null) {
            id = photoId;
        }
        return LandscapeServer.resolvePhotoThumbnailUrl(LandscapeServer.getShortId(id));
    }

    /**
     * Used when the recent category was removed after an empty load. It inserts a new loading
     * category into a copy of the list and sorts by index, which puts recent back in its usual
     * position rather than at the end.
     */
    private void addRecentCategory() {
        GeneralUtil.requireTrue(getCategoryItem("recent") == null, String.format("%s category already shown ", "recent"));
        // requireTrue reports a duplicate, and this guard still returns so a second recent row is
        // never added.
        if (getCategoryItem("recent") != null) return;
        LandscapeViewItem category = new LandscapeViewItem("recent", LocaleStrings.get("Recent"));
        category.items = Collections.emptyList();

        if (!AppFlags.limitedMode) {
            category.loading = true;
        }


        if (!AppFlags.limitedMode) {
            itemMap.put(category.id, category);
            List<LandscapeViewItem> newItems = itemsLiveData.getValue();
            newItems = new ArrayList<>(newItems);
            newItems.add(category);
            Collections.sort(newItems, ViewItemRepository::compareByIndex);
            itemsLiveData.setValue(newItems);
        }
    }

    /**
     * Ascending by getIndex; a negative difference places o1 first.
     */
    private static int compareByIndex(LandscapeViewItem o1, LandscapeViewItem o2) {
        return o1.getIndex() - o2.getIndex();
    }

    /**
     * Runs inside doRun. Only "author" and "recent" have loaders; any other id reports an error
     * and returns null, which makes loadCategory publish nothing.
     */
    private List<LandscapeItem> loadCategoryItems(String category) {
        Log.log("ViewItemRepository", "loadCategoryItems: %s", category);
        switch (category) {
            case "author":
                return authorLandscapes.loadItems();
            case "recent":
                return recentLandscapes.loadItems();
        }
        String message = "loadCategoryItems NOT implemented for " + category;
        Log.error(message);
        GeneralUtil.requireTrue(false, message);
        return null;
    }

    /**
     * Called from doFinish after loading. It reads the items the source already holds, marks the
     * selected landscape, and sets the row flags from them.
     */
    private void updateCategory(LandscapeViewItem categoryItem) {
        GeneralUtil.processWorkerTasks();
        Log.log("ViewItemRepository", "updateCategoryViewItem: %s", categoryItem.id);
        List<LandscapeItem> items = null;
        switch (categoryItem.id) {
            case "author":
                items = authorLandscapes.getItems();
                // hasItems is false both for a null item list and an empty one; a null list leaves
                // the previous items in place.
                categoryItem.hasItems = items != null && !items.isEmpty();
                categoryItem.needsPermission = true;
                if (items != null) categoryItem.items = items;
                // Under scoped storage needsPermission stays true; otherwise it is cleared once
                // read permission is granted.
                if (!Log.scopedStorage) {
                    boolean readGranted = PermissionHelper.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
                    if (readGranted) {
                        categoryItem.needsPermission = false;
                    }
                }
                // containsSelected is only ever set here, never cleared, so a value set by
                // loadItems for an own selected landscape carries over.
                if (items != null && landscapeSettings.getSelectedLandscapeId() != null) {
                    LandscapeItem selectedItem = CollectionUtil.find(items,
                            new CollectionUtil.Condition<LandscapeItem>() {
                                @Override
                                protected boolean condition() {
                                    return item.landscapeId.equals(landscapeSettings.getSelectedLandscapeId());
                                }
                            });

                    if (selectedItem != null) {
                        selectedItem.selected = true;
                        categoryItem.containsSelected = true;
                    }
                }
                // The action is offered only when no item in the row is selected.
                categoryItem.actionVisible = !categoryItem.containsSelected;
                // Read-only settings override everything above: no action, no selection, no items
                // flag and no permission prompt.
                if (landscapeSettings.readOnly) {
                    categoryItem.actionVisible = false;
                    categoryItem.containsSelected = false;
                    categoryItem.hasItems = false;
                    categoryItem.needsPermission = false;
                }
                break;
            case "recent":
                items = recentLandscapes.getItems();
                // A null or empty result leaves the previous items and selection untouched.
                if (items == null || items.isEmpty()) {
                    break;
                }
                categoryItem.items = items;
                if (landscapeSettings.getSelectedLandscapeId() != null) {
                    LandscapeItem selectedItem = CollectionUtil.find(items,
                            new CollectionUtil.Condition<LandscapeItem>() {
                                @Override
                                protected boolean condition() {
                                    return item.landscapeId.equals(landscapeSettings.getSelectedLandscapeId());
                                }
                            });
                    if (selectedItem != null) {
                        selectedItem.selected = true;
                    }
                }
                break;
            default:
                String message = "reloadCategoryItems NOT implemented for " + categoryItem.id;
                Log.error(message);
                GeneralUtil.requireTrue(false, message);
                break;
        }
    }

    public ShowcaseSource getShowcaseRepository() {
        return showcaseRepository;
    }

    public Map<String, LandscapeViewItem> getItemMap() {
        return itemMap;
    }

    public LiveData<List<LandscapeViewItem>> getItemsLiveData() {
        return itemsLiveData;
    }

    /**
     * Must run before loadItems, which reads these settings; the same source is also handed to the
     * live and author item sources.
     */
    public void setLandscapeSettings(LandscapeSource value) {
        landscapeSettings = value;
        nativeLandscapes.setLandscapeSettings(value);
        authorLandscapes.setCurrentSource(landscapeSettings);
    }

    /**
     * Author items come straight from the author repository by id; other categories are searched
     * by landscapeId in itemMap. Null when the category or item is not found.
     */
    public LandscapeItem findItemInCategory(String category, final String id) {
        switch (category) {
            case "author":
                return authorLandscapes.getItem(id);
        }
        LandscapeViewItem categoryItem = itemMap.get(category);
        if (categoryItem == null) {
            return null;
        }

        LandscapeItem landscapeItem = CollectionUtil.find(categoryItem.items,
                new CollectionUtil.Condition<LandscapeItem>() {
                    @Override
                    protected boolean condition() {
                        return item.landscapeId.equals(id);
                    }
                });
        return landscapeItem;
    }

    /**
     * Searches categories in their published order and returns the first item whose landscapeId
     * matches and that passes the condition, if one is given.
     */
    public final LandscapeItem findItem(String landscapeId, Predicate<LandscapeItem> condition) {
        LandscapeItem out = null;
        List<LandscapeViewItem> items = getItemsLiveData().getValue();
        for (int i = 0; i < items.size(); i++) {
            out = findItemInList(items.get(i).items, landscapeId, condition);
            if (out != null) {
                break;
            }
        }
        return out;
    }

    /**
     * A null condition means a landscapeId match alone is enough.
     */
    private static LandscapeItem findItemInList(List<LandscapeItem> items, final String id, final Predicate<LandscapeItem> condition) {
        LandscapeItem landscapeItem = CollectionUtil.find(items,
                new CollectionUtil.Condition<LandscapeItem>() {
                    @Override
                    protected boolean condition() {
                        boolean match = item.landscapeId.equals(id);
                        if (!match) return false;
                        if (condition == null) return true;
                        return condition.test(item);
                    }
                });
        return landscapeItem;
    }

    /**
     * Synchronized on this repository, like getCategoryItem, so these two calls never run at the
     * same time.
     */
    public synchronized void putCategoryItem(LandscapeViewItem item) {
        Log.log("ViewItemRepository", "putCategoryViewItem: %s", item.id);
        itemMap.put(item.id, item);
    }

    public synchronized LandscapeViewItem getCategoryItem(String id) {
        return itemMap.get(id);
    }

    public LiveData<CategoryResult> getCategoryResultLiveData() {
        return categoryResultLiveData;
    }
}
