/*
 * Builds the list of the user's own landscapes. loadItems first migrates legacy files when any
 * exist and posts the resulting path map to the landscape store. It then gathers items from
 * external storage (debug builds only) and from the file at folder.getPath(1). Each item is marked
 * author-mode, editable and owned, and the one matching the current source's landscape id is
 * marked selected. setCurrentSource must be called before loadItems, because every item is
 * compared with that source.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Log;
import rs.lib.RsSystemContext;
import rs.lib.collections.ListUtil;
import rs.lib.util.GeneralUtil;

import yo.host.Host;
import yo.host.model.ItemsStore;
import yo.host.ui.landscape.LandscapeSource;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.skyeraser.core.LandscapeFolder;

public class UserLandscapeRepository {

    private final LandscapeSourceLoader sourceLoader;
    private LandscapeFolder folder;
    private FileLandscapeLoader fileLoader;
    private List<LandscapeItem> items;
    private Map<String, LandscapeItem> itemsById = new HashMap<>();
    private LandscapeSource currentSource;
    private Context context;
    private Handler handler;

    public UserLandscapeRepository(Context context) {
        // The context and handler come from RsSystemContext; the constructor argument is used only
        // for the folder and the two loaders.
        this.context = RsSystemContext.geti().getContext();
        this.handler = RsSystemContext.geti().getHandler();
        folder = new LandscapeFolder(context);
        fileLoader = new FileLandscapeLoader("author", context);
        sourceLoader = new LandscapeSourceLoader(context, "author");
    }

    public List<LandscapeItem> loadItems() {
        long ts = System.currentTimeMillis();

        LandscapeMigrationHelper migrationHelper = new LandscapeMigrationHelper();
        if (migrationHelper.hasLegacyLandscapes()) {
            boolean result = migrationHelper.migrate(context);
            Log.d("UserLandscapeRepository", "loadInfoAndViewItems: finished ok=%b", result);

            ItemsStore landscapeStore = Host.geti().getModel().getLandscapeStore();
            Map<String, String> infoMap = migrationHelper.getMigratedFiles();
            // Only a non-empty map is passed on, so a run that copied nothing leaves the store
            // untouched.
            if (!infoMap.isEmpty()) {
                handler.post(() -> {
                    apply(landscapeStore, infoMap);
                });
            }
        }

        List<LandscapeItem> resultList = new ArrayList<LandscapeItem>();
        if (rs.lib.core.BuildFlags.debug) {
            resultList.addAll(sourceLoader.loadItems());
        }

        File ylFile = new File(folder.getPath(1));
        resultList.addAll(fileLoader.loadFromFile(ylFile));

        Map<String, LandscapeItem> resultMap = new HashMap<>();
        ListUtil.forEach(resultList, new ListUtil.Action<LandscapeItem>() {
            @Override
            public void run() {
                item.authorMode = true;
                item.editable = true;
                item.myLandscape = true;
                item.selected = item.landscapeId.equals(UserLandscapeRepository.this.currentSource.landscapeId);
                // When two items share a landscape id, the later one wins, so a file item replaces
                // an external-storage item with the same id.
                resultMap.put(item.landscapeId, item);
            }
        });

        items = resultList;
        // itemsById is swapped on the handler, so getItem may still see the previous map right
        // after loadItems returns.
        handler.post(() -> {
            setItemsById(resultMap);
        });

        long time = System.currentTimeMillis() - ts;
        Log.d("UserLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", resultList.size(), time);
        return resultList;
    }

    private static void apply(ItemsStore landscapeStore, Map<String, String> map) {
        landscapeStore.putInfoMap(map);
    }

    private void setItemsById(Map<String, LandscapeItem> map) {
        itemsById = map;
    }

    public LandscapeItem getItem(String id) {
        GeneralUtil.processWorkerTasks();
        // Returns null for an id that is not in the most recently set map, including before any
        // load.
        return itemsById.get(id);
    }

    public List<LandscapeItem> getItems() {
        return items;
    }

    public void setCurrentSource(LandscapeSource source) {
        currentSource = source;
    }
}
