/*
 * Builds the list of imported landscapes. It takes the items read from the file at
 * folder.getPath(4), follows them with the items from the "recent" external-storage source, and
 * marks all of them editable. The combined list is kept for getItems, which returns null until
 * loadItems has run.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.List;

import rs.lib.Log;
import rs.lib.collections.ListUtil;

import yo.host.ui.landscape.holders.LandscapeItem;
import yo.skyeraser.core.LandscapeFolder;

public class ImportedLandscapeRepository {

    private final LandscapeSourceLoader sourceLoader;
    private List<LandscapeItem> items;
    private LandscapeFolder folder;
    private FileLandscapeLoader fileLoader;

    public ImportedLandscapeRepository(Context context) {
        folder = new LandscapeFolder(context);
        fileLoader = new FileLandscapeLoader("recent", context);
        sourceLoader = new LandscapeSourceLoader(context, "recent");
    }

    public List<LandscapeItem> loadItems() {
        long ts = System.currentTimeMillis();

        File ylFile = new File(folder.getPath(4));
        List<LandscapeItem> resultList = fileLoader.loadFromFile(ylFile);
        // File items come first, and external-storage items are appended after them in the
        // loader's newest-first order.
        resultList.addAll(sourceLoader.loadItems());

        ListUtil.forEach(resultList, new ListUtil.Action<LandscapeItem>() {
            @Override
            public void run() {
                getItem().editable = true;
            }
        });

        this.items = resultList;
        long time = System.currentTimeMillis() - ts;
        Log.d("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", resultList.size(), time);
        return resultList;
    }

    public List<LandscapeItem> getItems() {
        return this.items;
    }
}
