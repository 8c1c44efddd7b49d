/*
 * Adds an integer value to the base entity, read from the JSON string under "value" and written
 * back with JsonUtil.setInt. setValue and interpolate clear error to null, marking the number as
 * provided, while clear() and a missing or unparsable key leave value at 0.
 */
package yo.lib.model.yodata;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public final class YoInt extends YoDataEntity {
	public int value;

	@Override
	public void clear() {
		super.clear();
		this.value = 0;
	}

	public final void setNumber(YoInt yoInt) {
		Intrinsics.checkParameterIsNotNull(yoInt, "p");
		this.value = yoInt.getValue();
		this.error = yoInt.error;
		this.source = yoInt.source;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		if (json == null) {
			this.value = 0;
			return;
		}
		String text = JsonUtil.getString(json, "value");
		if (text == null) {
			this.value = 0;
			return;
		}
		// Text that Integer.parseInt rejects, such as "12.5", leaves value at 0 without touching
		// error.
		int parsed = 0;
		try {
			parsed = Integer.parseInt(text);
		} catch (NumberFormatException e) {
		}
		this.value = parsed;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.setInt(json, "value", this.value);
		return json;
	}

	@Override
	public String toString() {
		if (this.error == null) {
			return String.valueOf((float) getValue());
		}
		StringBuilder sb = new StringBuilder();
		sb.append(getValue());
		sb.append(", error  ");
		sb.append(this.error);
		String text = sb.toString();
		Intrinsics.checkExpressionValueIsNotNull((Object) text, "text.toString()");
		return text;
	}

	public final int getValue() {
		return this.value;
	}

	public final void setValue(int value) {
		this.value = value;
		this.error = null;
	}

	public final void interpolate(YoInt yoInt, float fraction) {
		Intrinsics.checkParameterIsNotNull(yoInt, "n2");
		float from = (float) this.value;
		float to = (float) yoInt.getValue();
		if (!Float.isNaN(from) && !Float.isNaN(to)) {
			// The blend is truncated toward zero: from 10 to 20 at fraction 0.25 gives 12.5,
			// stored as 12.
			this.value = (int) (from + fraction * (to - from));
			this.error = null;
		}
	}
}
