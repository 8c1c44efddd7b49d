/*
 * Derives the visibility shown for a weather sample from three sources in priority order: an
 * interpolated value, the raw reported value, and an estimate from the sky's precipitation, mist
 * and clouds. The inherited Visibility fields hold the final result, while raw and the private
 * interpolated copy hold the inputs. validate() rebuilds the result from them, so it must run
 * after an input changes. The sky given to the constructor is read on each validate call, so its
 * clouds, precipitation and mist should be filled in first.
 */
package yo.lib.model.weather.model.part;

import kotlin.ranges.RangesKt;

import yo.lib.model.weather.model.Cwf;

public final class SmartVisibility extends Visibility {
    /**
     * Distance in metres returned for any non-null mist type other than "fog".
     */
    private static final float DEFAULT_EXPLICIT_MIST_VISIBILITY_M = 2000;

    public static final Companion Companion = new Companion();
    private final WeatherSky mySky;
    public Visibility raw;

    /**
     * Filled only by interpolate(); once provided, it wins over raw in validate().
     */
    private Visibility myInterpolated;

    public SmartVisibility(WeatherSky mySky) {
        this.mySky = mySky;
        this.raw = new Visibility();
        raw.clear();
        this.myInterpolated = new Visibility();
        myInterpolated.clear();
    }

    public final WeatherSky getMySky() {
        return this.mySky;
    }

    @Override
    public void clear() {
        super.clear();
        this.raw.clear();
        this.myInterpolated.clear();
    }

    public final void set(SmartVisibility visibility) {
        super.set(visibility);
        this.myInterpolated.set(visibility.myInterpolated);
        this.raw.set(visibility.raw);
    }

    public final void validate() {
        // myInterpolated is declared as Visibility, so the call resolves to the inherited
        // set(Visibility) overload and copies its unlimited flag and distance into this object.
        if (this.myInterpolated.isProvided()) {
            set(this.myInterpolated);
        } else if (this.raw.isProvided()) {
            if (!"mostlyCloudy".equals(this.mySky.clouds.getValue())) {
                set(this.raw);
                return;
            }
            // Mostly cloudy sky caps the raw visibility
            float rawDistance = this.raw.getDistance();
            // With a mostly cloudy sky the result is the smaller of the raw distance and the
            // mostly-cloudy default, and a NaN raw distance yields the default alone.
            float distance = (float) Cwf.DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M;
            if (!Float.isNaN(rawDistance)) {
                distance = RangesKt.coerceAtMost(rawDistance, distance);
            }
            setDistance(distance);
        } else {
            float autoVisibility = autoVisibility();
            // NaN means no estimate could be made, and it is shown as unlimited visibility.
            if (Float.isNaN(autoVisibility)) {
                setUnlimited(true);
            } else {
                setDistance(autoVisibility);
            }
        }
    }

    /**
     * Blends this sample's distance toward n2's by ratio and stores it in the interpolated slot,
     * then validates so it becomes the current value. An unlimited side counts as the
     * unlimited-distance constant; for example, ratio 0.25 with 2000 and 6000 gives 2000 + 0.25 ×
     * 4000 = 3000. When both sides are unlimited, the slot is only marked unlimited and validate
     * is not called.
     */
    public final void interpolate(SmartVisibility n2, float ratio) {
        float distance = getDistance();
        float nextDistance = n2.getDistance();
        if (isUnlimited() && n2.isUnlimited()) {
            this.myInterpolated.setUnlimited(true);
            return;
        }
        if (isUnlimited()) {
            distance = Cwf.VISIBILITY_UNLIMITED_DISTANCE;
        }
        if (n2.isUnlimited()) {
            nextDistance = Cwf.VISIBILITY_UNLIMITED_DISTANCE;
        }
        this.myInterpolated.setDistance(distance + (ratio * (nextDistance - distance)));
        validate();
    }

    /**
     * Tried in order: a sky error gives NaN, then precipitation, then explicit mist, then cloud
     * cover, and NaN when none applies.
     */
    private final float autoVisibility() {
        if (this.mySky.error != null) {
            return Float.NaN;
        }
        float precipitationVisibility = findPrecipitationVisibility();
        if (!Float.isNaN(precipitationVisibility)) {
            return precipitationVisibility;
        }
        float mistVisibility = findExplicitMistVisibility();
        if (!Float.isNaN(mistVisibility)) {
            return mistVisibility;
        }
        String value = this.mySky.clouds.getValue();
        if ("mostlyCloudy".equals(value)) {
            return Cwf.DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M;
        }
        if ("overcast".equals(value)) {
            return Cwf.DEFAULT_OVERCAST_VISIBILITY_M;
        }
        return Float.NaN;
    }

    /**
     * Mode "no" means no estimate; otherwise intensity light, regular or heavy maps to 8000, 4000
     * or 1000 metres, and any other intensity to NaN.
     */
    private final float findPrecipitationVisibility() {
        Precipitation pr = this.mySky.precipitation;
        String mode = pr.mode;
        if ("no".equals(mode)) {
            return Float.NaN;
        }
        String intensity = pr.intensity;
        if ("light".equals(intensity)) {
            return 8000;
        }
        if ("regular".equals(intensity)) {
            return 4000;
        }
        if ("heavy".equals(intensity)) {
            return 1000;
        }
        return Float.NaN;
    }

    private final float findExplicitMistVisibility() {
        String type = this.mySky.mist.type;
        if (type == null) {
            return Float.NaN;
        }
        if ("fog".equals(type)) {
            return 500;
        }
        return (float)DEFAULT_EXPLICIT_MIST_VISIBILITY_M;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
