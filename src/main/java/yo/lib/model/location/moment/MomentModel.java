package yo.lib.model.location.moment;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.event.Signal;
import rs.lib.core.time.Timer;
import rs.lib.event.DeltaEvent;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.time.Moment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A location at a moment, and the weather there then: the current weather while the moment is
 * live, otherwise the forecast interval that holds it (the current weather when none does). The
 * moment takes the location's time zone. A load of the location's weather that fails leaves its
 * error on the weather, until the weather changes again. Each change is dispatched on onChange as a
 * DeltaEvent with a MomentModelDelta: astro when the location's info arrives or changes, and each
 * minute while the moment is live, so that the sun follows the clock.
 */
public class MomentModel {
    public final Signal<Event> onChange = new Signal<>();
    public final Location location;
    public final Moment moment = new Moment();
    public final MomentWeather weather = new MomentWeather();

    private final EventListener<Event> onWeatherChange = e -> update(false);
    private final EventListener<Event> onMomentChange = e -> update(true);
    private final EventListener<Event> onWeatherTaskFinish = e -> {
        Task task = ((TaskEvent) e).task;
        if (task.getError() == null) {
            return;
        }
        weather.setError(task.getError());
        weather.apply();
        MomentModelDelta delta = new MomentModelDelta();
        delta.weather = true;
        onChange.dispatch(new DeltaEvent(Event.defaultType(), delta));
    };
    private final EventListener<Event> onWeatherTask = e -> ((TaskEvent) e).task.onFinishSignal.addOnce(onWeatherTaskFinish);
    private final EventListener<Event> onLiveMinute = e -> {
        if (moment.isLive()) {
            MomentModelDelta delta = new MomentModelDelta();
            delta.astro = true;
            onChange.dispatch(new DeltaEvent(Event.defaultType(), delta));
        }
    };
    private final Timer liveTimer = new Timer(60 * 1000);
    private LocationInfo info;

    public MomentModel(Location location) {
        this.location = location;
        location.weather.getOnChange().add(onWeatherChange);
        location.weather.getOnNewTask().add(onWeatherTask);
        moment.observable.add(onMomentChange);
        // the location's home found: the sun is computed there, whether or not its weather loads
        location.locationManager.onChange.add(onMomentChange);
        liveTimer.getTickSignal().add(onLiveMinute);
        liveTimer.start();
        update(true);
    }

    public void dispose() {
        location.weather.getOnChange().remove(onWeatherChange);
        location.weather.getOnNewTask().remove(onWeatherTask);
        moment.observable.remove(onMomentChange);
        location.locationManager.onChange.remove(onMomentChange);
        liveTimer.dispose();
        if (info != null) {
            info.onChange.remove(onMomentChange);
        }
    }

    private void update(boolean astro) {
        LocationInfo info = location.getInfo();
        if (info != this.info) {
            // the location's info arrived or is another one: the sun is computed there, and again
            // at each change of the info
            if (this.info != null) {
                this.info.onChange.remove(onMomentChange);
            }
            this.info = info;
            if (info != null) {
                info.onChange.add(onMomentChange);
            }
            astro = true;
        }
        if (info != null && !Float.isNaN(info.getTimeZone()) && moment.getTimeZone() != info.getTimeZone()) {
            // the moment tells of its new zone, and that comes back here
            moment.setTimeZone(info.getTimeZone());
            return;
        }
        MomentWeather source = location.weather.current.weather;
        if (!moment.isLive()) {
            long gmt = moment.getGmt();
            for (WeatherInterval interval : location.weather.forecast.getIntervals()) {
                if (interval.getStart() <= gmt && gmt < interval.getEnd()) {
                    source = interval.getWeather();
                }
            }
        }
        weather.setContent(source);
        weather.apply();
        MomentModelDelta delta = new MomentModelDelta();
        delta.weather = true;
        delta.astro = astro;
        onChange.dispatch(new DeltaEvent(Event.defaultType(), delta));
    }
}
