package yo.lib.gl.stage.model;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.event.Signal;
import rs.lib.event.DeltaEvent;
import rs.lib.l.astro.HorizontalPosition;
import rs.lib.l.astro.MoonPhaseCalculator;
import rs.lib.sound.SoundManager;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;
import rs.lib.time.Time;
import rs.lib.util.GeneralUtil;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.MomentWeather;

/**
 * What a stage shows of the world: a moment model (a place at a moment and its weather), the
 * sun's place in the sky there then (astro), the season of the day, and the light that colours the landscape.
 * <p>
 * Each change of the moment model is dispatched on onChange as a DeltaEvent with a
 * YoStageModelDelta: light when the sun's height changed, day when the season or the date did. While playing,
 * the ticker beats the stage's frames (every 16 ms). clipDir is the assets folder of the clips of
 * actors; appRole what the app shows the stage for (4: a landscape preview, which keeps no user
 * transform).
 */
public class YoStageModel {
    /**
     * The sun is at or above DAY_ELEVATION by day and at or below NIGHT_ELEVATION by night,
     * degrees.
     */
    private static final double DAY_ELEVATION = 10;
    private static final double NIGHT_ELEVATION = -6;
    private static final float HAZE_DISTANCE = 3000;

    public final Signal<Event> onChange = new Signal<>();
    public final Signal<Event> onPlayChange = new Signal<>();
    public final Ticker ticker = new Ticker(16);
    public final MomentModel momentModel;
    public final Moment moment;
    public final SoundManager soundManager = new SoundManager();
    public final AstroModel astro = new AstroModel();
    public final LightModel light = new LightModel(astro);
    public final EggHuntModel eggHuntModel = new EggHuntModel();
    public String clipDir = "clip";
    public int appRole;

    private final Day day = new Day();
    private final MoonPhaseCalculator sunComputer = new MoonPhaseCalculator();
    private boolean play;

    private final EventListener<Event> onMomentModelChange = e -> {
        MomentModelDelta momentDelta = (MomentModelDelta) ((DeltaEvent) e).delta;
        YoStageModelDelta delta = new YoStageModelDelta();
        delta.momentModelDelta = momentDelta;
        delta.all = momentDelta.all;
        delta.weather = momentDelta.weather || momentDelta.all;
        if (momentDelta.astro || momentDelta.all) {
            delta.light = updateSun();
            delta.day = updateDay();
        }
        onChange.dispatch(new DeltaEvent(Event.defaultType(), delta));
    };

    public YoStageModel(MomentModel momentModel) {
        this.momentModel = momentModel;
        moment = momentModel.moment;
        momentModel.onChange.add(onMomentModelChange);
        updateSun();
        updateDay();
    }

    public void dispose() {
        momentModel.onChange.remove(onMomentModelChange);
        ticker.stop();
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        if (value) {
            ticker.start();
        } else {
            ticker.stop();
        }
        onPlayChange.dispatch(null);
    }

    /**
     * Fast mode would show changes at once, without fades; the main screen fades.
     */
    public boolean isFast() {
        return false;
    }

    /**
     * Holiday extras, such as the egg hunt, may show.
     */
    public boolean haveFun() {
        return true;
    }

    public Day getDay() {
        return day;
    }

    public Location getLocation() {
        return momentModel.location;
    }

    public MomentWeather getWeather() {
        return momentModel.weather;
    }

    /**
     * The wind along the screen in m/s: its speed, positive when it blows to the right (from the
     * west), negative to the left; 0 without weather.
     */
    public float getWindSpeed2d() {
        MomentWeather weather = getWeather();
        float speed = weather.wind.speed.getValue();
        if (!weather.have || Float.isNaN(speed)) return 0;
        float direction = weather.wind.direction.getValue();
        return direction > 0 && direction < 180 ? -speed : speed;
    }

    public void findColorTransform(float[] ct, float distance) {
        findColorTransform(ct, distance, "ground");
    }

    /**
     * The colour transform of something at this distance (m) made of this material, in the light
     * of the moment: full light by day, dark blue by night, in between at dusk; "light" (lamps,
     * lit boards) stays lit at night. Far away the sky's colour shows through (haze).
     */
    public void findColorTransform(float[] ct, float distance, String material) {
        float day = getDayLight();
        boolean lit = "light".equals(material);
        float nightR = lit ? 0.9f : 0.25f;
        float nightG = lit ? 0.85f : 0.3f;
        float nightB = lit ? 0.7f : 0.45f;
        float haze = Float.isNaN(distance) ? 0 : distance / (distance + HAZE_DISTANCE) * 0.5f;
        ct[0] = (nightR + (1 - nightR) * day) * (1 - haze);
        ct[1] = (nightG + (1 - nightG) * day) * (1 - haze);
        ct[2] = (nightB + (1 - nightB) * day) * (1 - haze);
        ct[3] = 1;
        ct[4] = haze * (0.05f + 0.55f * day);
        ct[5] = haze * (0.07f + 0.68f * day);
        ct[6] = haze * (0.15f + 0.8f * day);
        ct[7] = 0;
    }

    /**
     * 1 by day, 0 by night, in between at dusk; day while the place is not known.
     */
    private float getDayLight() {
        double sunElevation = astro.sunMoonState.sun.elevation;
        if (Double.isNaN(sunElevation)) return 1;
        double level = (sunElevation - NIGHT_ELEVATION) / (DAY_ELEVATION - NIGHT_ELEVATION);
        return (float) Math.max(0, Math.min(1, level));
    }

    /**
     * Returns whether the elevation changed.
     */
    private boolean updateSun() {
        LocationInfo info = getLocation().getInfo();
        HorizontalPosition sun = astro.sunMoonState.sun;
        double elevation = Double.NaN;
        double azimuth = Double.NaN;
        if (info != null) {
            sunComputer.setTime(moment.getGmt());
            HorizontalPosition position = sunComputer.getSunHorizontal(info.getEarthPosition());
            elevation = position.elevation;
            azimuth = position.azimuth;
        }
        boolean changed = Double.compare(elevation, sun.elevation) != 0;
        sun.elevation = elevation;
        sun.azimuth = azimuth;
        return changed;
    }

    /**
     * Returns whether the season or the date changed.
     */
    private boolean updateDay() {
        LocationInfo info = getLocation().getInfo();
        String seasonId = null;
        long time = moment.getLocalTime();
        int month = Time.monthOf(time) + 1;
        int dayOfMonth = Time.dayOfMonthOf(time);
        if (info != null) {
            seasonId = info.getSeasonMap().findSeasonId(month, dayOfMonth);
        }
        if (seasonId == null) {
            seasonId = SeasonMap.SEASON_SUMMER;
        }
        boolean changed = !GeneralUtil.equalsNullSafe(seasonId, day.getSeasonId()) || day.getMonth() != month || day.getDayOfMonth() != dayOfMonth;
        day.setSeasonId(seasonId);
        day.setDate(month, dayOfMonth);
        return changed;
    }
}
