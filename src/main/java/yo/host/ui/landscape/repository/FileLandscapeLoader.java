/*
 * Reads landscape descriptions from one file and turns them into list items tagged with the source
 * name given at construction. loadFromFile reads the file, registers every info in the shared
 * LandscapeInfoCollection, and then maps each info to an item with its thumbnail URL and manifest
 * name. Registration runs on the main thread: directly when the caller is already there, otherwise
 * posted to the handler. In that case the collection may receive the infos only after loadFromFile
 * has returned.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.RsSystemContext;

import yo.host.ui.landscape.holders.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.LandscapeFolder;
import yo.skyeraser.reader.LandscapeFileReader;

public class FileLandscapeLoader {

    private LandscapeFolder folder;
    private final String sourceName;

    public FileLandscapeLoader(String name, Context context) {
        sourceName = name;
        folder = new LandscapeFolder(context);
    }

    public List<LandscapeItem> toViewItems(List<LandscapeInfo> infos) {
        // The extra capacity is only a sizing hint. The list holds exactly one item per info, in
        // input order.
        List<LandscapeItem> viewItems = new ArrayList<>(infos.size() + 1);
        for (int i = 0; i < infos.size(); i++) {
            LandscapeInfo info = infos.get(i);
            viewItems.add(createViewItem(sourceName, info, folder));
        }
        return viewItems;
    }

    public static LandscapeItem createViewItem(String categoryId, LandscapeInfo info, LandscapeFolder folder) {
        LandscapeItem item = new LandscapeItem(categoryId, info.getId());
        item.landscapeInfo = info;
        item.thumbnailUrl = "file://" + folder.getThumbnailFile(info).getAbsolutePath();
        item.name = info.getManifest().getName();
        return item;
    }

    public List<LandscapeItem> loadFromFile(File ylFile) {
        List<LandscapeInfo> authorInfos = new LandscapeFileReader().read(ylFile);
        registerLandscapeInfos(authorInfos);
        List<LandscapeItem> authorViewItems = toViewItems(authorInfos);
        return authorViewItems;
    }

    public void registerLandscapeInfos(List<LandscapeInfo> infos) {
        Runnable r = () -> {
            putIntoCollection(infos);
        };
        if (RsSystemContext.geti().isMainThread()) {
            r.run();
        } else {
            RsSystemContext.geti().getHandler().post(r);
        }
    }

    private static void putIntoCollection(List infos) {
        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
        int len = infos.size();
        for (int i = 0; i < len; i++) {
            LandscapeInfo info = (LandscapeInfo) infos.get(i);
            // Infos whose id is already in the collection are skipped, so an earlier entry is
            // never overwritten by a duplicate.
            if (infoCollection.get(info.getId()) == null) {
                infoCollection.put(info);
            }
        }
    }
}
