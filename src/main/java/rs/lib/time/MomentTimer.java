package rs.lib.time;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.event.Signal;
import rs.lib.core.time.Timer;

/**
 * Tells which of its triggers a moment last passed, by the moment's local time of day: the
 * latest trigger at or before that time, else the day's last one (passed the day before). When it
 * changes, because the moment was moved or because a live moment reached the next trigger,
 * observable is dispatched.
 */
public class MomentTimer {
    private static final long HOUR_MS = 60 * 60 * 1000L;
    private static final long DAY_MS = 24 * HOUR_MS;

    public final Signal<Event> observable = new Signal<>();
    private final Moment myMoment;
    private ArrayList<TimeTrigger> myTriggers = new ArrayList<>();
    private String myTriggerName;
    private Timer myTimer;
    private final EventListener<Event> onMomentChange = e -> update();
    private final EventListener<Event> onTimer = e -> update();

    public MomentTimer(Moment moment) {
        myMoment = moment;
        moment.observable.add(onMomentChange);
    }

    public void setTriggers(ArrayList<TimeTrigger> triggers) {
        myTriggers = triggers;
        update();
    }

    /**
     * The name of the trigger last passed; null without triggers.
     */
    public String getTriggerName() {
        return myTriggerName;
    }

    public void dispose() {
        myMoment.observable.remove(onMomentChange);
        stopTimer();
    }

    private void update() {
        long dayTime = Math.floorMod(myMoment.getLocalTime(), DAY_MS);
        TimeTrigger last = null;
        TimeTrigger latest = null;
        long next = Long.MAX_VALUE;
        for (TimeTrigger trigger : myTriggers) {
            long time = Math.floorMod((long) (trigger.hour * HOUR_MS), DAY_MS);
            if (last == null || time > Math.floorMod((long) (last.hour * HOUR_MS), DAY_MS)) {
                last = trigger;
            }
            if (time <= dayTime && (latest == null || time > Math.floorMod((long) (latest.hour * HOUR_MS), DAY_MS))) {
                latest = trigger;
            }
            // the time to the trigger's next pass, today or tomorrow
            long wait = time > dayTime ? time - dayTime : time + DAY_MS - dayTime;
            next = Math.min(next, wait);
        }
        String name = latest != null ? latest.name : last != null ? last.name : null;
        stopTimer();
        if (myMoment.isLive() && next != Long.MAX_VALUE) {
            myTimer = new Timer(next, 1);
            myTimer.onTick.add(onTimer);
            myTimer.start();
        }
        if (name == null ? myTriggerName == null : name.equals(myTriggerName)) {
            return;
        }
        myTriggerName = name;
        observable.dispatch(null);
    }

    private void stopTimer() {
        if (myTimer != null) {
            myTimer.dispose();
            myTimer = null;
        }
    }
}
