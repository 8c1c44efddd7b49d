package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * One view of a landscape (day, night...) in its manifest; the photo author is "" when unknown.
 */
public class LandscapeViewManifest {
    private String id;
    private String photoAuthor = "";

    public void readJson(JSONObject json) {
        id = JsonUtil.getString(json, "id");
        String author = JsonUtil.getString(json, "photoAuthor");
        photoAuthor = author == null ? "" : author;
    }

    public String getId() {
        return id;
    }

    public String getPhotoAuthor() {
        return photoAuthor;
    }
}
