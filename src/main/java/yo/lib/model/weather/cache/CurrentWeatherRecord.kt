/*
 * Holds one moment-in-time weather snapshot for the weather cache and moves it between JSON and a
 * MomentWeather. Reading takes the provider id and the weather fields, then marks the record
 * loaded. JSON that carries forecast intervals is reported but still read. createCopy builds a new
 * record around a cloned weather object.
 */
package yo.lib.model.weather.cache

import com.crashlytics.android.Crashlytics

import org.json.JSONObject

import rs.lib.json.JsonUtil

import yo.lib.model.weather.model.MomentWeather

class CurrentWeatherRecord(locationId: String, requestId: String, provider: String?) :
    WeatherCacheRecord(locationId, requestId, provider) {
    @JvmField
    var weather = MomentWeather()
    val updateTime: Long
        get() = weather.updateTime.value

    override fun doReadWeatherJson(json: JSONObject?) {
        if (json == null) return

        // Intervals belong in forecast records. If they appear here, the request id and the
        // formatted JSON go to Crashlytics with a logged exception, and reading still goes on.
        val intervalsJson = JsonUtil.getObject(json, "intervals")
        if (intervalsJson != null) {
            Crashlytics.setString("requestId", requestId)
            Crashlytics.setString("jsonWeather", JsonUtil.format(json))
            Crashlytics.logException(IllegalStateException("Current weather includes intervals"))
        }

        sourceProviderId = JsonUtil.getAttribute(JsonUtil.getObject(json, "provider"), "id")

        weather.readJson(json)
        isWeatherLoaded = true
    }

    override fun writeWeatherJson(json: JSONObject?) {
        weather.writeJson(json)
    }

    override fun createCopy(): WeatherCacheRecord {
        val clone = CurrentWeatherRecord(locationId, requestId, providerId)
        clone.weather = weather.clone() as MomentWeather
        return clone
    }

    override fun toString(): String {
        return super.toString() + ": location=" + locationId + ", request=" + requestId + ", provider=" + myProviderId + ", have = " + weather.have
    }
}
