/*
 * Lists the landscape documents in one external-storage subfolder and turns each readable one into
 * an editable list item, newest first. The source name fixes the setup: "author" reads the "my"
 * subfolder and flags items as the user's own and in author mode, "recent" reads "imported" with
 * those flags off, and any other name throws. Items are keyed by document URI and named after the
 * file without its .yla ending. Their infos are put into the shared LandscapeInfoCollection on the
 * main thread.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.RsSystemContext;

import yo.host.Host;
import yo.host.ui.landscape.ExternalStorage;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.LandscapeFolder;
import yo.skyeraser.core.file.ContextFileAccess;
import yo.skyeraser.reader.LandscapeInfoReader;

public class LandscapeSourceLoader {
    private final Context context;
    private boolean isMyLandscape;
    private String subfolderName;
    private boolean isAuthorMode;
    private String sourceName;

    public LandscapeSourceLoader(Context context, String name) {
        this.context = context;
        this.sourceName = name;
        configureSource();
    }

    private void configureSource() {
        if (sourceName.equals("author")) {
            isAuthorMode = true;
            subfolderName = "my";
            isMyLandscape = true;
        } else if (sourceName.equals("recent")) {
            subfolderName = "imported";
        } else {
            // An unsupported name throws an Error while the object is being constructed.
            throw new Error("NOT supported " + sourceName);
        }
    }

    public List<LandscapeItem> loadItems() {
        List<LandscapeItem> viewItems = new ArrayList<>();
        ExternalStorage model = Host.geti().getModel().getExternalStorage();
        // Unavailable storage or a missing subfolder yields an empty list, not a failure.
        if (!model.isAvailable()) {
            return viewItems;
        }

        DocumentFile dir = model.getDirectory(subfolderName);
        if (dir == null) {
            // not found? do not panic.
            return viewItems;
        }

        DocumentFile[] files = dir.listFiles();
        LandscapeInfoReader reader = new LandscapeInfoReader();
        ContextFileAccess contextFileAccess = new ContextFileAccess(context);
        LandscapeFolder folder = new LandscapeFolder(context);
        List<LandscapeInfo> infos = new ArrayList<>();
        List<DatedViewItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            DocumentFile childDoc = files[i];
            LandscapeInfo info = reader.read(contextFileAccess, childDoc.getUri());
            // Documents the reader cannot turn into an info are skipped without notice.
            if (info != null) {
                infos.add(info);
                Uri uri = childDoc.getUri();
                // The item id is the document URI string, not the info id.
                LandscapeItem item = new LandscapeItem(sourceName, uri.toString());
                item.landscapeInfo = info;
                item.thumbnailUrl = "file://" + folder.getThumbnailFile(info).getAbsolutePath();
                item.name = childDoc.getName();
                // Only a trailing .yla is removed; for example, "beach.yla" becomes "beach", and
                // other names stay whole.
                if (item.name.endsWith(".yla")) {
                    item.name = item.name.substring(0, item.name.length() - 4);
                }
                item.myLandscape = isMyLandscape;
                item.authorMode = isAuthorMode;
                item.editable = true;
                list.add(new DatedViewItem(item, childDoc.lastModified()));
            }
        }

        // sort by time updated, latest first
        Collections.sort(list, (lv, rv) -> compareByTimestamp(lv, rv));
        for (int i = 0; i < list.size(); i++) {
            viewItems.add(list.get(i).viewItem);
        }
        registerInfos(infos);
        return viewItems;
    }

    /**
     * Returns 1 when the left item is older, so larger timestamps sort first; for example, 200
     * comes before 100. Items with equal times keep their listing order, because Collections.sort
     * is stable.
     */
    private static int compareByTimestamp(DatedViewItem lv, DatedViewItem rv) {
        long ll = lv.timestamp;
        long rl = rv.timestamp;

        // The newer element (greater timestamp) goes first.
        if (ll < rl) {
            return 1;
        } else if (ll > rl) {
            return -1;
        } else return 0;
    }

    /**
     * Runs inline on the main thread and otherwise posts to the handler. A caller off the main
     * thread may therefore return before the infos are registered.
     */
    public void registerInfos(List<LandscapeInfo> infos)  {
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
            // An id that is already present keeps its existing info.
            if (infoCollection.get(info.getId()) == null) {
                infoCollection.put(info);
            }
        }
    }

    private class DatedViewItem {
        LandscapeItem viewItem;
        long timestamp;

        public DatedViewItem(LandscapeItem viewItem, long timestamp) {
            this.viewItem = viewItem;
            this.timestamp = timestamp;
        }
    }
}
