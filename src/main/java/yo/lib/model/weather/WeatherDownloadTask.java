/*
 * Downloads the weather for one WeatherRequest as JSON from the YoServer script and checks that
 * the answer carries an update time. The URL is built once, in the constructor, from the request's
 * fields, its params map and the server's global parameters. The WeatherManager singleton is told
 * when the task starts, before the download begins. It is told again when the task finishes, after
 * the base class has done its own finish handling.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Log;
import rs.lib.ParameterMap;
import rs.lib.WeatherError;
import rs.lib.core.BuildFlags;
import rs.lib.mp.task.TaskEvent;
import rs.lib.time.Time;
import rs.lib.dates.LocaleStrings;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.util.GeneralUtil;

import yo.lib.model.server.YoServer;

public final class WeatherDownloadTask extends JsonDownloadTask {
    private static final String ARG_CITEM = "citem";
    private static final String ARG_REQUEST = "request";
    public static final Companion Companion = new Companion();
    private final WeatherRequest request;

    public WeatherDownloadTask(WeatherRequest request) {
        // The URL is fixed here, so changing the request after construction does not change what
        // is fetched.
        super(Companion.createUrl(request));

        this.manual = request.manual;
        this.request = request;
    }

    public static final class Companion {
        private Companion() {
        }

        private String createUrl(WeatherRequest request) {
            YoServer server = YoServer.geti();
            String path = server.getServerScriptUrl();
            // For request current, location 123 and provider p, this gives
            // <script>?request=current&location=123&provider=p, before the optional arguments.
            String url = path + "?request=" + request.getRequestId() + "&location=" + request.getLocationId();
            if (request.getProviderId() != null) {
                url = url + "&provider=" + request.getProviderId();
            }
            if (request.getStationId() != null) {
                url = url + "&station=" + request.getStationId();
            }
            // Works on a copy, so the force_update and no_cache entries never land in
            // request.params. Entries come out in HashMap order, which is not fixed.
            HashMap<String, String> params = new HashMap<>();
            params.putAll(request.params);
            if (request.getIgnoreServerCache()) {
                params.put("force_update", "true");
            }
            if (request.getIgnoreHttpCache()) {
                // A fresh time-based value makes each URL differ, so HTTP caches miss.
                // WeatherRequest turns this on by default.
                String noCacheValue = GeneralUtil.currentTimeHex();
                params.put("no_cache", noCacheValue);
            }
            for (Map.Entry<String, String> argEntry : params.entrySet()) {
                url = url + "&" + argEntry.getKey() + "=" + argEntry.getValue();
            }
            ParameterMap serverParams = server.getParams();
            for (Object name : serverParams.getKeys()) {
                url = url + "&" + name + "=" + serverParams.get(name);
            }
            int worldVersion = YoServer.geti().version;
            // A version of zero adds no argument.
            if (worldVersion != 0) {
                url = url + "&version=" + worldVersion;
            }
            if (request.background) {
                url = url + "&background";
            }
            if (request.clientItem != null) {
                url = url + "&citem=" + request.clientItem;
            }
            url = url + "&output=json&format=2";
            if (request.manual) {
                url = url + "&manual";
            }
            return url;
        }
    }

    @Override
    protected void doStart() {
        Log.log("WeatherDownloadTask.doStart(), request...\n" + this.request);
        WeatherManager.Companion.geti().handleWeatherDownloadTaskStart(this);
        super.doStart();
    }

    @Override
    protected void doJsonComplete(Object jsonOb) {
        if (jsonOb instanceof JSONArray) {
            throw new RuntimeException("JSONArray, myUri=" + this.myUrl);
        }
        String updateTimeString = JsonUtil.getString(JsonUtil.getObject((JSONObject) jsonOb, "weather/updateTime"), "value");
        // A zero parsed time counts as missing. Debug builds throw at once; other builds report it
        // to the crash log and end the task with a localized update error, so done() is never
        // reached.
        if (Time.isZero(Time.parseDateTime(updateTimeString))) {
            Crashlytics.setString("updateTimeString", updateTimeString);
            Crashlytics.setString("url", this.myUrl);
            IllegalStateException e = new IllegalStateException("updateTime missing");
            if (BuildFlags.debug) {
                throw e;
            }
            Crashlytics.logException(e);
            errorFinish(new WeatherError("error", LocaleStrings.get("Update error")));
            return;
        }
        done();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        WeatherManager.Companion.geti().handleWeatherDownloadTaskFinish(this);
    }

    public final WeatherRequest getRequest() {
        return this.request;
    }
}
