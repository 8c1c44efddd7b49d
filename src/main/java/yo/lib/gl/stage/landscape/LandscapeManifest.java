package yo.lib.gl.stage.landscape;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import rs.lib.json.JsonUtil;

/**
 * What a landscape's manifest (landscape.ywlj) says: {"name", "views": [{"id", "photoAuthor"}]};
 * the first view is the default one.
 */
public class LandscapeManifest {
    private String name;
    private final ArrayList<LandscapeViewManifest> views = new ArrayList<>();

    public void readJson(JSONObject json) {
        name = JsonUtil.getString(json, "name");
        views.clear();
        JSONArray array = JsonUtil.getJsonArray(json, "views");
        for (int i = 0; array != null && i < array.length(); i++) {
            LandscapeViewManifest view = new LandscapeViewManifest();
            view.readJson(array.optJSONObject(i));
            views.add(view);
        }
    }

    public String getName() {
        return name;
    }

    public LandscapeViewManifest getDefaultView() {
        return views.isEmpty() ? null : views.get(0);
    }

    public ArrayList<LandscapeViewManifest> getViews() {
        return views;
    }
}
