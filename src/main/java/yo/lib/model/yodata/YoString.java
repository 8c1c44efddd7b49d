/*
 * Adds a nullable string value to the base entity, read from and written to the JSON key "value".
 * setValue clears error to null, marking the value as provided, and setString copies value, error
 * and source from another instance.
 */
package yo.lib.model.yodata;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoString extends YoDataEntity {
	private String myValue = null;

	public final String getValue() {
		return this.myValue;
	}

	public final void setValue(String value) {
		this.myValue = value;
		this.error = null;
	}

	@Override
	public void clear() {
		super.clear();
		this.myValue = null;
	}

	public final void setString(YoString yoString) {
		Intrinsics.checkParameterIsNotNull(yoString, "p");
		this.myValue = yoString.getValue();
		this.error = yoString.error;
		this.source = yoString.source;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		// A null object leaves the value null, in step with the reset the base reflectJson does.
		String str = null;
		if (json != null) {
			str = JsonUtil.getString(json, "value");
		}
		this.myValue = str;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.setString(json, "value", this.myValue);
		return json;
	}

	@Override
	public String toString() {
		// stringPlus turns a null value into the text "null".
		return Intrinsics.stringPlus(this.myValue, (Object) "");
	}
}
