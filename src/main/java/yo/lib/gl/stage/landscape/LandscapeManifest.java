package yo.lib.gl.stage.landscape;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.display.Point2;
import rs.lib.geom.Size;

/**
 * A landscape's description, its manifest file ("landscape.ywlj", JSON): its name, type ("picture"
 * for a photo), version, views ("views", the first is the default one unless one has the id
 * "default"), and the pivot and undisclosed size of the land for each orientation
 * ("orientations", "1" portrait and "2" landscape).
 */
public class LandscapeManifest {
    public static final String FILE_NAME = "landscape.ywlj";

    private final JSONObject json;
    private final ArrayList<LandscapeViewManifest> views = new ArrayList<>();

    public LandscapeManifest(JSONObject json) {
        this.json = json;
        JSONArray array = json.optJSONArray("views");
        for (int i = 0; array != null && i < array.length(); i++) {
            views.add(new LandscapeViewManifest(array.optJSONObject(i)));
        }
    }

    public String getName() {
        return json.optString("name", null);
    }

    public void setName(String name) {
        try {
            json.put("name", name);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getType() {
        return json.optString("type", null);
    }

    /**
     * 1 when the manifest gives none.
     */
    public int getVersion() {
        return json.optInt("version", 1);
    }

    public ArrayList<LandscapeViewManifest> getViews() {
        return views;
    }

    public LandscapeViewManifest getDefaultView() {
        for (LandscapeViewManifest view : views) {
            if ("default".equals(view.getId())) {
                return view;
            }
        }
        return views.isEmpty() ? null : views.get(0);
    }

    /**
     * Null for an orientation that the manifest does not describe.
     */
    public OrientationInfo getOrientationInfo(int orientation) {
        JSONObject orientations = json.optJSONObject("orientations");
        JSONObject info = orientations == null ? null : orientations.optJSONObject(Integer.toString(orientation));
        return info == null ? null : new OrientationInfo(info);
    }

    public void saveJson(OutputStream out) throws IOException {
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Where the land of one orientation is pinned: its pivot, the point of the land that the
     * viewport centres on, in vector units, and the size of the land that must stay in view above
     * the HUD (null when none).
     */
    public static class OrientationInfo {
        private final JSONObject json;

        OrientationInfo(JSONObject json) {
            this.json = json;
        }

        public Point2 getPivot() {
            JSONArray pivot = json.optJSONArray("pivot");
            return new Point2((float) pivot.optDouble(0), (float) pivot.optDouble(1));
        }

        public Size getUndisclosedSize() {
            JSONArray size = json.optJSONArray("undisclosedSize");
            return size == null ? null : new Size(size.optInt(0), size.optInt(1));
        }
    }
}
