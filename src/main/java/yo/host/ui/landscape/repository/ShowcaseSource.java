/*
 * Reports each load through one LiveData. load() sets loading at once, then starts a
 * JsonDownloadTask. Its finish callback sets success with the parsed categories, or error when the
 * task failed or the reply has no "groups" array. readCategories turns each group into a
 * LandscapeViewItem and each of its landscapes into a LandscapeItem.
 */
package yo.host.ui.landscape.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.host.ui.landscape.holders.LandscapeViewItem;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;

/**
 * The showcase: the server's categories of photo landscapes. load() asks the server
 * ("showcase?version=..."), which answers {"groups": [{"id", "name", "new", "landscapes": [{"id"
 * (the short id), "name", "downloads", "paid"}]}]}; the result goes through loading to the
 * categories or to an error.
 */
public class ShowcaseSource {
    private final MutableLiveData<LoadResult<List<LandscapeViewItem>>> resultLiveData = new MutableLiveData<>();

    public LiveData<LoadResult<List<LandscapeViewItem>>> getResultLiveData() {
        return resultLiveData;
    }

    public void load(int version) {
        // MutableLiveData.setValue must run on the main thread, so load() must be called there.
        resultLiveData.setValue(LoadResult.loading());
        JsonDownloadTask task = new JsonDownloadTask(YoServer.geti().getServerUrl() + "showcase?version=" + version);
        task.onFinishCallback = e -> {
            // A failed download and a reply without "groups" both end as error; an empty "groups"
            // array gives success with an empty list.
            List<LandscapeViewItem> categories = task.isSuccess() ? readCategories(task.getJson()) : null;
            resultLiveData.setValue(categories == null ? LoadResult.error() : LoadResult.success(categories));
        };
        task.start();
    }

    private static List<LandscapeViewItem> readCategories(JSONObject json) {
        JSONArray groups = json == null ? null : JsonUtil.getJsonArray(json, "groups");
        if (groups == null) {
            return null;
        }
        List<LandscapeViewItem> categories = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            // For example, group id "3" gives category "showcase_3". That id is not in
            // LandscapeViewItem's ORDER, so its getIndex() returns 5 and it sorts after the
            // built-in categories.
            String id = "showcase_" + JsonUtil.getString(group, "id");
            LandscapeViewItem category = new LandscapeViewItem(id, JsonUtil.getString(group, "name"));
            category.isNew = JsonUtil.getBoolean(group, "new", false);
            JSONArray landscapes = JsonUtil.getJsonArray(group, "landscapes");
            List<LandscapeItem> items = new ArrayList<>();
            // A group without "landscapes" gets an empty item list instead of failing.
            for (int j = 0; landscapes != null && j < landscapes.length(); j++) {
                JSONObject node = landscapes.optJSONObject(j);
                String shortId = JsonUtil.getString(node, "id");
                LandscapeItem item = new LandscapeItem(id, LandscapeServer.resolvePhotoLandscapeUrl(shortId));
                item.name = JsonUtil.getString(node, "name");
                item.title = item.name;
                // title repeats the name, and hasTitle records whether the name was present.
                item.hasTitle = item.name != null;
                item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId);
                item.paid = JsonUtil.getBoolean(node, "paid", false);
                item.downloadCount = JsonUtil.getInt(node, "downloads", 0);
                // For example, "downloads": 0 or a missing field gives a count of 0 and
                // hasDownloads false; 12 gives true.
                item.hasDownloads = item.downloadCount > 0;
                items.add(item);
            }
            category.items = items;
            categories.add(category);
        }
        return categories;
    }
}
