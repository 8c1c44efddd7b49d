/*
 * Represents visibility as a string value that is either "unlimited" or a number of metres, with
 * the parsed form kept in a flag and a float distance. Each setter resets the other form:
 * setUnlimited clears the distance to NaN and setDistance clears the flag. The inherited error
 * field is set to "notProvided" when no usable distance exists.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import yo.lib.model.weather.model.Cwf;
import yo.lib.model.yodata.YoString;

public class Visibility extends YoString {
    private boolean myIsUnlimited;
    private float myDistance;

    public Visibility() {
        this.myDistance = Float.NaN;
    }

    public void clear() {
        super.clear();
        this.myIsUnlimited = false;
        this.myDistance = Float.NaN;
    }

    public final boolean isUnlimited() {
        return this.myIsUnlimited;
    }

    public final void setUnlimited(boolean myIsUnlimited) {
        setValue("unlimited");
        this.myIsUnlimited = myIsUnlimited;
        this.myDistance = Float.NaN;
        this.error = null;
    }

    public final float getDistance() {
        return this.myDistance;
    }

    public final void setDistance(float myDistance) {
        this.myIsUnlimited = false;
        this.myDistance = myDistance;
        this.error = Float.isNaN(myDistance) ? "notProvided" : null;
    }

    public final float resolveDistance() {
        // Gives a single number to compare or blend: the unlimited-distance constant when
        // unlimited, otherwise the stored distance, which may be NaN.
        return this.myIsUnlimited ? (float)Cwf.VISIBILITY_UNLIMITED_DISTANCE : this.myDistance;
    }

    public void reflectJson(JSONObject json) {
        super.reflectJson(json);
        this.myDistance = Float.NaN;
        this.myIsUnlimited = false;
        String value = getValue();
        if (value == null) {
            this.error = "notProvided";
            return;
        }
        if ("unlimited".equals(value)) {
            this.myIsUnlimited = true;
            return;
        }
        // A value such as "3500" parses to 3500, while any other non-numeric string leaves the
        // distance NaN and flags the error.
        try {
            this.myDistance = Float.parseFloat(value);
        } catch (NumberFormatException unused) {
            this.error = "notProvided";
        }
    }

    public final void set(Visibility visibility) {
        super.setString(visibility);
        this.myIsUnlimited = visibility.myIsUnlimited;
        this.myDistance = visibility.myDistance;
    }
}
