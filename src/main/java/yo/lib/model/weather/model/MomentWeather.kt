/*
 * Holds the weather for one moment (temperature, humidity, sky, wind, water, pressure, visibility,
 * UV index, update time and an optional error), filled from JSON or copied from another instance.
 * Feels-like temperature, dew point and visibility are built on the same temperature, humidity,
 * wind and sky objects, so they must be recomputed after those objects change. Mutators mark the
 * instance invalid, and apply() then recomputes the derived parts and fires onChange once. Callers
 * should therefore change values first and call apply() afterwards. Only temperature and humidity
 * are left out of @Transient, so they are the only fields kotlinx serialization writes.
 */
package yo.lib.model.weather.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.math.roundToInt
import org.json.JSONObject
import rs.lib.WeatherError
import rs.lib.core.event.Signal
import rs.lib.json.JsonUtil
import rs.lib.util.StringUtil
import yo.lib.model.weather.model.part.DewPoint
import yo.lib.model.weather.model.part.FeelsLikeTemperature
import yo.lib.model.weather.model.part.Pressure
import yo.lib.model.weather.model.part.SmartVisibility
import yo.lib.model.weather.model.part.Water
import yo.lib.model.weather.model.part.WeatherLink
import yo.lib.model.weather.model.part.WeatherSky
import yo.lib.model.weather.model.part.Wind
import yo.lib.model.yodata.YoDate
import yo.lib.model.yodata.YoInt
import yo.lib.model.yodata.YoNumber
import yo.lib.model.yodata.YoValue

@Serializable
class MomentWeather : Cloneable {
    companion object {
        @JvmField
        var CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 0.5f
        @JvmField
        var DEFAULT_CLOUD_TRANSITION_TIME_HOURS = 0.5f
    }

    @JvmField
    @Transient
    var limited = false

    /**
     * True when real weather data is present; readJson sets it from the "have" flag, or from the
     * key count when an error is present.
     */
    @JvmField
    @Transient
    var have = false

    /**
     * The setter invalidates, so the next apply() dispatches onChange even when nothing else
     * changed.
     */
    @Transient
    var isExpired = false
        set(value) {
            field = value
            invalidate()
        }

    @Transient
    private var myLimited = false

    @Transient
    private var myError: WeatherError? = null

    @Transient
    var source: String? = null
        /**
         * Source of moment weather
         */
        set(value) {
            field = value
            invalidate()
        }

    @JvmField
    @Transient
    var updateTime = YoDate()

    @JvmField
    @Transient
    var providerId: String? = null

    @Transient
    var stationId: String? = null

    @JvmField
    @Transient
    var link: WeatherLink? = null

    @JvmField
    @Transient
    var onChange = Signal<Any?>()

    @JvmField
    @Transient
    var sky = WeatherSky()

    @JvmField
    @Transient
    var wind = Wind()

    @JvmField
    @Transient
    var water = Water()

    @JvmField
    var temperature = YoNumber()

    @JvmField
    var humidity = YoNumber()

    /**
     * Shares the temperature, humidity and wind instances above, so it only stays in step if those
     * objects are changed in place and the fields are not reassigned.
     */
    @JvmField
    @Transient
    var feelsLikeTemperature = FeelsLikeTemperature(temperature, humidity, wind)

    @Transient
    var dewPoint = DewPoint(temperature, humidity)

    @JvmField
    @Transient
    var pressure = Pressure()

    /**
     * Wraps sky, so its computed value depends on sky content as well as on the raw reading in
     * visibility.raw.
     */
    @JvmField
    @Transient
    var visibility = SmartVisibility(sky)

    @JvmField
    @Transient
    var ultraVioletIndex = YoInt()

    @JvmField
    @Transient
    var originalWeather = MomentWeatherOriginal()

    /**
     * Starts true, so apply() on a fresh instance does nothing until something calls invalidate().
     */
    @Transient
    private var myIsValid = true

    /**
     * Resets every part in place instead of creating new objects, so the derived parts keep
     * pointing at live data. providerId, stationId, link and the error are left as they are.
     */
    fun clear() {
        invalidate()
        temperature.clear()
        feelsLikeTemperature.clear()
        sky.clear()
        wind.clear()
        water.clear()
        humidity.clear()
        pressure.clear()
        visibility.raw.clear()
        ultraVioletIndex.clear()
        source = null
        updateTime.clear()
        have = false
        originalWeather.clear()
    }

    /**
     * Copies values into this instance's existing part objects through setNumber and setContent,
     * without taking references to w's parts, so the two instances stay independent. providerId,
     * link, isExpired and originalWeather are not copied.
     */
    fun setContent(w: MomentWeather) {
        invalidate()
        temperature.setNumber(w.temperature)
        feelsLikeTemperature.setContent(w.feelsLikeTemperature)
        sky.setContent(w.sky)
        wind.setContent(w.wind)
        water.setContent(w.water)
        humidity.setNumber(w.humidity)
        pressure.setContent(w.pressure)
        // Visibility is cleared, refilled from the raw value and validated at once, so its
        // computed value is ready before apply() runs.
        visibility.clear()
        visibility.raw.set(w.visibility.raw)
        visibility.validate()
        ultraVioletIndex.setNumber(w.ultraVioletIndex)
        source = w.source
        stationId = w.stationId
        updateTime.setDate(w.updateTime)
        have = w.have
        var e = w.myError
        // A new WeatherError is made, so this instance does not share an error object with w.
        myError = if (e == null) null else WeatherError(e)
    }

    /**
     * A null object clears everything. Otherwise each part reads its own sub-object, and the error
     * is reset before it is read again.
     */
    fun readJson(json: JSONObject?) {
        invalidate()
        if (json == null) {
            clear()
            return
        }

        temperature.reflectJson(JsonUtil.getJson(json, "temperature"))
        feelsLikeTemperature.getCustomValue().reflectJson(JsonUtil.getJson(json, "feelsLike"))
        sky.reflectJson(JsonUtil.getJson(json, "sky"))
        wind.reflectJson(JsonUtil.getJson(json, "wind"))
        water.reflectJson(JsonUtil.getJson(json, "water"))
        humidity.reflectJson(JsonUtil.getJson(json, "humidity"))
        pressure.reflectJson(JsonUtil.getJson(json, "pressure"))
        visibility.raw.reflectJson(JsonUtil.getJson(json, "visibility"))
        ultraVioletIndex.reflectJson(JsonUtil.getJson(json, "ultraVioletIndex"))
        updateTime.reflectJson(JsonUtil.getJson(json, "updateTime"))
        providerId = JsonUtil.getAttribute(JsonUtil.getJson(json, "provider"), "id")
        stationId = JsonUtil.getAttribute(JsonUtil.getJson(json, "station"), "id")
        have = JsonUtil.readHave(json) ?: false
        myError = null
        if (json.has("error")) {
            // Weather counts as present only if there is more than the error key
            have = false
            var count = 0
            val keys = json.keys()
            while (keys.hasNext()) {
                count++
                if (count > 1) {
                    have = true
                    break
                }
                keys.next()
            }
            val errorJson = JsonUtil.getJson(json, "error")
            // An error object without an id throws, so a malformed error entry aborts the read
            // after all the other parts have already been updated.
            val errorId = JsonUtil.getAttribute(errorJson, "id") ?: throw NullPointerException("id is null")
            val errorMessage = JsonUtil.getAttribute(errorJson, "message")
            myError = WeatherError(errorId, errorMessage)
        }
    }

    /**
     * Writes the parts under the same keys readJson reads. The "link" key is added only when a
     * link is set.
     */
    fun writeJson(json: JSONObject?) {
        link?.let {
            JsonUtil.setJson(json, "link", it.toJson())
        }

        JsonUtil.setJson(json, "sky", sky.toJson())
        JsonUtil.setJson(json, "temperature", temperature.toJson())
        JsonUtil.setJson(json, "wind", wind.toJson())
        JsonUtil.setJson(json, "water", water.toJson())
        JsonUtil.setJson(json, "humidity", humidity.toJson())
        JsonUtil.setJson(json, "pressure", pressure.toJson())
        JsonUtil.setJson(json, "visibility", visibility.raw.toJson())
        JsonUtil.setJson(json, "ultraVioletIndex", ultraVioletIndex.toJson())
        JsonUtil.setJson(json, "updateTime", updateTime.toJson())
        JsonUtil.setJson(json, "provider", YoValue(providerId, "id").toJson())
        JsonUtil.setJson(json, "station", YoValue(stationId, "id").toJson())
        JsonUtil.setBoolean(json, "have", have)
    }

    /**
     * Does nothing while the instance is still valid. This turns a series of mutations into one
     * recomputation and one onChange dispatch.
     */
    fun apply() {
        if (myIsValid) return
        validate()
        onChange.dispatch(null)
    }

    /**
     * Marks the instance valid before it recomputes, then refreshes feels-like temperature,
     * visibility and dew point from their current inputs.
     */
    private fun validate() {
        myIsValid = true
        feelsLikeTemperature.validate()
        visibility.validate()
        dewPoint.validate()
    }

    fun invalidate() {
        myIsValid = false
    }

    /**
     * Stores a copy of the error and invalidates the instance, so listeners hear about the new
     * error on the next apply().
     */
    fun setError(error: WeatherError?) {
        myError = if (error == null) null else WeatherError(error)
        invalidate()
    }

    val error: WeatherError?
        get() = myError

    /**
     * True when originalWeather has a source recorded, meaning the values shown differ from what
     * was originally received.
     */
    val isSubstituted: Boolean
        get() = originalWeather.source != null

    /**
     * Lists only the parts that are provided, one per line, and ends with a blank line.
     * Temperatures are rounded, so 21.6 prints as 22 and -0.4 prints as 0.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        if (!have) {
            sb.append("no weather")
            sb.append("\n")
        }
        if (temperature.isProvided()) {
            sb.append("temperature: " + temperature.getValue().roundToInt())
            sb.append("\n")
        }

        if (feelsLikeTemperature.isProvided()) {
            sb.append("feels like: " + feelsLikeTemperature.getValue().roundToInt())
            sb.append("\n")
        }

        if (sky.isProvided()) {
            sb.append("sky:\n" + StringUtil.indent("" + sky))
            sb.append("\n")
        }
        if (wind.isProvided()) {
            sb.append("wind:\n" + StringUtil.indent("" + wind))
            sb.append("\n")
        }
        if (water.isProvided()) {
            sb.append("water: " + water)
            sb.append("\n")
        }
        if (humidity.isProvided()) {
            sb.append("humidity: " + humidity)
            sb.append("\n")
        }
        if (pressure.isProvided()) {
            sb.append("pressure: " + pressure)
            sb.append("\n")
        }
        if (dewPoint.isProvided()) {
            sb.append("dew point: " + dewPoint)
            sb.append("\n")
        }
        if (visibility.raw.isProvided()) {
            sb.append("visibility: " + visibility.raw)
            sb.append("\n")
        }
        if (ultraVioletIndex.isProvided()) {
            sb.append("uv:" + ultraVioletIndex)
            sb.append("\n")
        }
        if (myError != null) {
            sb.append("error: " + myError)
            sb.append("\n")
        }

        if (source != null) {
            sb.append("source: " + source)
            sb.append("\n")
        }

        if (updateTime.isProvided()) {
            sb.append("update time:" + updateTime)
            sb.append("\n")
        }

        sb.append("\n")
        return sb.toString()
    }

    /**
     * The clone shares every part object with this instance, so changing temperature, sky and the
     * other parts through one of them shows in the other. Only originalWeather is copied deeply,
     * and the clone gets its own new onChange signal.
     */
    public override fun clone(): Any {
        val result = MomentWeather()
        result.temperature = temperature
        result.feelsLikeTemperature = feelsLikeTemperature
        result.sky = sky
        result.wind = wind
        result.water = water
        result.humidity = humidity
        result.pressure = pressure
        result.dewPoint = dewPoint
        result.visibility = visibility
        result.ultraVioletIndex = ultraVioletIndex
        result.source = source
        result.updateTime = updateTime
        result.myError = myError
        result.providerId = providerId
        result.stationId = stationId
        result.link = link
        result.have = have
        result.isExpired = isExpired
        result.myLimited = myLimited
        result.myIsValid = myIsValid
        result.originalWeather = originalWeather.clone() as MomentWeatherOriginal
        return result
    }

    fun dispose() {
    }
}
