/*
 * Adds a date to the base entity, kept both as the JSON text under "value" and as the number
 * Time.parseDateTime produces from it. reflectJson fills both from the same key, toJson writes
 * back the original text rather than the number, and clear() and setDate keep the pair together.
 */
package yo.lib.model.yodata;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.Time;

public final class YoDate extends YoDataEntity {

	private String dateString;
	public long value;

	@Override
	public void clear() {
		super.clear();
		this.value = 0;
		this.dateString = null;
	}

	public final void setDate(YoDate yoDate) {
		Intrinsics.checkParameterIsNotNull(yoDate, "p");
		this.value = yoDate.value;
		this.dateString = yoDate.dateString;
		this.error = yoDate.error;
		this.source = yoDate.source;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		this.dateString = JsonUtil.getString(json, "value");
		String str = this.dateString;
		if (str != null) {
			this.value = Time.parseDateTime(str);
		} else {
			this.value = 0;
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.setString(json, "value", this.dateString);
		return json;
	}

	@Override
	public String toString() {
		return Intrinsics.stringPlus(Time.formatDefault(this.value), (Object) "");
	}
}
