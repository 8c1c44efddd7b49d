/*
 * Groups one sky state: a text description, cloud cover, precipitation, mist and thunderstorm,
 * plus a transient next cloud value and a phase for blending from the current clouds to the next.
 * clear and setContent cover every part, but JSON reading and writing skip cloudsNext and the
 * phase. getOvercastTransitionPhase combines the two cloud values with the phase to give a degree
 * of overcast. SmartVisibility reads clouds, precipitation and mist from this object when
 * estimating visibility.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtil;
import rs.lib.util.GeneralUtil;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoString;

public final class WeatherSky extends YoDataEntity {
    /**
     * 0 means no transition is under way; otherwise it is how far the sky has moved from clouds
     * toward cloudsNext, as used by getOvercastTransitionPhase.
     */
    private float cloudsTransitionPhase;
    public SkyDescription description = new SkyDescription();
    public YoString clouds = new YoString();
    /**
     * Marked transient for Java serialization, and also left out of toJson and reflectJson.
     */
    public transient YoString cloudsNext = new YoString();
    public Precipitation precipitation = new Precipitation();
    public Mist mist = new Mist();
    public Thunderstorm thunderstorm = new Thunderstorm();

    public final float getCloudsTransitionPhase() {
        return this.cloudsTransitionPhase;
    }

    public final void setCloudsTransitionPhase(float cloudsTransitionPhase) {
        this.cloudsTransitionPhase = cloudsTransitionPhase;
    }

    @Override
    public void clear() {
        super.clear();
        this.description.clear();
        this.clouds.clear();
        this.cloudsNext.clear();
        this.cloudsTransitionPhase = 0.0f;
        this.precipitation.clear();
        this.mist.clear();
        this.thunderstorm.clear();
    }

    public final void setContent(WeatherSky weatherSky) {
        this.error = null;
        this.description.setContent(weatherSky.description);
        this.clouds.setString(weatherSky.clouds);
        this.cloudsNext.setString(weatherSky.cloudsNext);
        this.cloudsTransitionPhase = weatherSky.cloudsTransitionPhase;
        this.precipitation.setContent(weatherSky.precipitation);
        this.mist.setContent(weatherSky.mist);
        this.thunderstorm.setContent(weatherSky.thunderstorm);
    }

    @Override
    public void reflectJson(JSONObject json) {
        super.reflectJson(json);
        this.description.reflectJson(JsonUtil.findJsonObject(json, "description", false));
        this.clouds.reflectJson(JsonUtil.findJsonObject(json, "clouds", false));
        // A clouds value of "2" is rejected with a RuntimeException, which stops the read after
        // only the description and clouds are set.
        if (GeneralUtil.equalsNullSafe("2", this.clouds.getValue())) {
            throw new RuntimeException("unexpected clouds value, value=" + this.clouds.getValue());
        }
        this.precipitation.reflectJson(JsonUtil.findJsonObject(json, "precipitation", false));
        this.mist.reflectJson(JsonUtil.findJsonObject(json, "mist", false));
        this.thunderstorm.reflectJson(JsonUtil.findJsonObject(json, "thunderstorm", false));
        // A present thunderstorm forces the cloud value to "overcast", overriding what was read,
        // so isOvercast and visibility estimates see full cover.
        if (this.thunderstorm.have()) {
            this.clouds.setValue("overcast");
        }
    }

    public JSONObject toJson() {
        JSONObject jSONObject = super.toJson();
        JsonUtil.writeJson(jSONObject, "description", this.description.toJson());
        JsonUtil.writeJson(jSONObject, "clouds", this.clouds.toJson());
        JsonUtil.writeJson(jSONObject, "precipitation", this.precipitation.toJson());
        JsonUtil.writeJson(jSONObject, "mist", this.mist.toJson());
        JsonUtil.writeJson(jSONObject, "thunderstorm", this.thunderstorm.toJson());
        return jSONObject;
    }

    public final boolean isOvercast() {
        return GeneralUtil.equalsNullSafe((Object)this.clouds.getValue(), (Object)"overcast");
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        YoDataEntity yoDataEntity = this.description;
        // Only parts whose isProvided is true are printed, each on its own line, with
        // precipitation indented below its heading.
        if (yoDataEntity.isProvided()) {
            stringBuilder.append("description  ");
            stringBuilder.append(yoDataEntity);
            stringBuilder.append("\n");
        }
        if ((yoDataEntity = this.clouds).isProvided()) {
            stringBuilder.append("clouds  ");
            stringBuilder.append(yoDataEntity);
            stringBuilder.append("\n");
        }
        if ((yoDataEntity = this.precipitation).isProvided()) {
            stringBuilder.append("precipitation \n");
            stringBuilder.append(StringUtil.indent(yoDataEntity.toString()));
            stringBuilder.append("\n");
        }
        if ((yoDataEntity = this.mist).isProvided()) {
            stringBuilder.append("mist  ");
            stringBuilder.append(yoDataEntity.toString());
            stringBuilder.append("\n");
        }
        if ((yoDataEntity = this.thunderstorm).isProvided()) {
            stringBuilder.append("thunderstorm  ");
            stringBuilder.append(yoDataEntity.toString());
            stringBuilder.append("\n");
        }
        String string = stringBuilder.toString();
        return string;
    }

    /**
     * With phase 0 the result is 1 if clouds is overcast, else 0. Otherwise both overcast gives 1,
     * only next overcast gives the phase, only current overcast gives 1 minus the phase, and
     * neither gives 0. For example, phase 0.3 from overcast to mostly cloudy gives 0.7.
     */
    public final float getOvercastTransitionPhase() {
        String string = this.clouds.getValue();
        String clouds = this.cloudsNext.getValue();
        boolean overcast = GeneralUtil.equalsNullSafe((Object)string, (Object)"overcast");
        boolean nextOvercast = GeneralUtil.equalsNullSafe((Object)clouds, (Object)"overcast");
        if (this.cloudsTransitionPhase == 0.0f) {
            float f = overcast ? 1.0f : 0.0f;
            return f;
        }
        if (overcast || nextOvercast) {
            float f = overcast && nextOvercast ? 1.0f : (nextOvercast ? this.cloudsTransitionPhase : 1.0f - this.cloudsTransitionPhase);
            return f;
        }
        return 0.0f;
    }
}
