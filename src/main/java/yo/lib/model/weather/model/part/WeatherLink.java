/*
 * Plain holder for a link with a URL, a text and a short text, read from and written to JSON under
 * "url", "text" and "shortText".
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public final class WeatherLink {
    /**
     * Has no getter or setter; it is filled only by readJson and shows up in toJson and toString.
     */
    private String shortText;
    private String text;
    private String url;

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void readJson(JSONObject json) {
        if (json == null) {
            this.shortText = null;
            this.text = null;
            this.url = null;
        }
        this.url = JsonUtil.readString(json, "url");
        this.text = JsonUtil.readString(json, "text");
        this.shortText = JsonUtil.readString(json, "shortText");
    }

    public final JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        JsonUtil.writeString(jSONObject, "url", this.url);
        JsonUtil.writeString(jSONObject, "text", this.text);
        JsonUtil.writeString(jSONObject, "shortText", this.shortText);
        return jSONObject;
    }

    public String toString() {
        // A null field prints as the word null inside the quotes.
        return "url=\"" + this.url + "\", text=\"" + this.text + "\", shortText=\"" + this.shortText + '\"';
    }
}
