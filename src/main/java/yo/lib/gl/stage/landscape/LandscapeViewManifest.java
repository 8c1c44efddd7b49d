package yo.lib.gl.stage.landscape;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Range;

/**
 * One view of a landscape as its manifest describes it: an id, the size of its land in vector
 * units, the level of the horizon from the top (-1 when unknown), the range the sky line may take,
 * the photo's author and how the view enters (entranceMode).
 */
public class LandscapeViewManifest {
    private final JSONObject json;

    public LandscapeViewManifest(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public int getWidth() {
        return json.optInt("width", -1);
    }

    public int getHeight() {
        return json.optInt("height", -1);
    }

    public int getHorizonLevel() {
        return json.optInt("horizonLevel", -1);
    }

    /**
     * Null when the manifest gives none.
     */
    public Range getSkyLevelRange() {
        JSONArray range = json.optJSONArray("skyLevelRange");
        return range == null ? null : new Range((float) range.optDouble(0), (float) range.optDouble(1));
    }

    public String getPhotoAuthor() {
        return json.optString("photoAuthor", "");
    }

    public int getEntranceMode() {
        return json.optInt("entranceMode", 0);
    }
}
