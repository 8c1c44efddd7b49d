package rs.lib.json;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import rs.lib.concurrent.BackgroundTask;

/**
 * Downloads JSON from a URL and parses it on a background thread, then, on the thread
 * controller's thread, hands it to doJsonComplete(), which is done by default. A failed request,
 * or text that is not JSON, fails the task with the exception's class name as the error id.
 */
public class JsonDownloadTask extends BackgroundTask<String> {
    public boolean manual;
    protected String myUrl;
    private volatile Object value;

    public JsonDownloadTask(String url) {
        myUrl = url;
    }

    @Override
    protected void doRun() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(myUrl).openConnection();
        try (InputStream in = connection.getInputStream()) {
            setResult(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
        value = new JSONTokener(getResult()).nextValue();
        if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            throw new JSONException("Not JSON");
        }
    }

    @Override
    protected void doAfterRun() {
        doJsonComplete(value);
    }

    protected void doJsonComplete(Object json) {
        done();
    }

    public String getUrl() {
        return myUrl;
    }

    public JSONObject getJson() {
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * The downloaded text.
     */
    public String debugGetData() {
        return getResult();
    }
}
