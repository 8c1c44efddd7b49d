/*
 * Combines a location's current and forecast weather into one source of change events and load
 * tasks. Changes from either part set a flag on a pending delta, and apply() sends that delta on
 * onChange. Load tasks from both parts go into one shared TaskGroup, which is created lazily and
 * started once. Its start is announced on onNewTask, and the group is cleared when it finishes.
 * Delta methods check the location's thread; the other entry points check the main thread.
 */
package yo.lib.model.location.weather

import rs.lib.RsSystemContext
import rs.lib.event.DeltaEvent
import rs.lib.core.event.Signal
import rs.lib.Log
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskGroup
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfoDelta

class LocationWeather(private val location: Location) {
    private var myDelta: LocationWeatherDelta? = null
    var weatherTask: TaskGroup? = null
    var onChange = Signal<Event>()
    var onNewTask = Signal<Event>()
    @JvmField
    var current: CurrentWeather = CurrentWeather(this.location)
    @JvmField
    var forecast: ForecastWeather = ForecastWeather(this.location)

    private val onCurrentTaskLaunch = EventListener<Event> { a ->
        val e = a as NewTaskEvent
        handleWeatherLoadTaskLaunch(e.task)
    }
    private val onCurrentChange = EventListener<Event> {
        // Marks only the current part as changed, then dispatches at once, so each change produces
        // its own event.
        requestDelta().current = true
        apply()
    }

    private val onForecastTaskLaunch = EventListener<Event> { a ->
        val e = a as NewTaskEvent
        handleWeatherLoadTaskLaunch(e.task)
    }
    private val onForecastChange = EventListener<Event> {
        requestDelta().forecast = true
        apply()
    }
    private val myWeatherUpdateWatcher: TaskGroup

    init {
        current.onNewTask.add(onCurrentTaskLaunch)
        current.onChange.add(onCurrentChange)
        forecast = ForecastWeather(location)
        forecast.onNewTask.add(onForecastTaskLaunch)
        forecast.onChange.add(onForecastChange)
        val b = TaskGroup()
        b.name = "WeatherReady"
        b.watcher = true
        myWeatherUpdateWatcher = b
    }

    fun dispose() {
        current.onNewTask.remove(onCurrentTaskLaunch)
        current.onChange.remove(onCurrentChange)
        current.dispose()
        forecast.onNewTask.remove(onForecastTaskLaunch)
        forecast.onChange.remove(onForecastChange)
        forecast.dispose()
        val thread = RsSystemContext.geti().mainThreadController
        // Cancellation is deferred to the main thread. It is skipped if no group exists by then or
        // the group is not running.
        thread.runLater {
            val task = weatherTask
            if (task == null || !task.isRunning) return@runLater
            task.cancel()
        }
    }

    fun locationSelected() {
        RsSystemContext.geti().mainThreadController.checkThread()
        current.locationChange()
        forecast.locationChange()
    }

    fun locationInfoChange(delta: LocationInfoDelta) {
        RsSystemContext.geti().mainThreadController.checkThread()
        // Skips reloading only when landscape is the sole flag among these four. For example,
        // landscape=true with server=true still reloads both parts.
        if (!delta.all && delta.landscape && !delta.stationInfo && !delta.server) return
        current.locationChange()
        forecast.locationChange()
    }

    fun weatherUpdateStart(task: Task) {
        RsSystemContext.geti().mainThreadController.checkThread()
        myWeatherUpdateWatcher.add(task)
    }

    fun handleWeatherLoadTaskLaunch(loadTask: Task) {
        RsSystemContext.geti().mainThreadController.checkThread()
        Log.info("LocationWeather.handleWeatherLoadTaskLaunch(), task=" + loadTask)
        var task = weatherTask
        if (task == null) {
            task = TaskGroup()
            task.label = "Location Weather load"
            task.name = task.label
            weatherTask = task
        }
        // A group that has finished but is not yet cleared takes no new tasks, so this load task
        // is not added.
        if (task.isFinished) {
            return
        }
        task.add(loadTask, true, null)
        // A running group simply absorbs the new task. Listeners are attached and start() is
        // called only once per group.
        if (task.isRunning) {
            return
        }
        val t = task
        val onStart = EventListener<Event> { onNewTask.dispatch(NewTaskEvent(t)) }
        t.onStartSignal.add(onStart)
        // On finish, this detaches both listeners and drops the group, so the next launch builds a
        // new one.
        t.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(a: Event?) {
                t.onStartSignal.remove(onStart)
                t.onFinishSignal.remove(this)
                weatherTask = null
            }
        })
        t.start()
    }

    fun loadWeather(force: Boolean) {
        RsSystemContext.geti().mainThreadController.checkThread()
        current.loadWeather(force)
        forecast.loadWeather(force)
    }

    /**
     * Reuses the pending delta if there is one, so repeated calls before apply() collect their
     * flags in the same object.
     */
    fun requestDelta(): LocationWeatherDelta {
        location.threadController.checkThread()
        var delta = myDelta
        if (delta == null) {
            delta = LocationWeatherDelta()
        }
        myDelta = delta
        return delta
    }

    fun apply() {
        location.threadController.checkThread()
        // The delta is cleared before dispatch, so a listener that calls requestDelta() starts a
        // new delta.
        if (myDelta == null) return
        val e = DeltaEvent(Event.defaultType(), myDelta!!)
        myDelta = null
        onChange.dispatch(e)
    }

    /**
     * Unlike requestDelta(), this never creates a delta. It returns null when no change is
     * pending.
     */
    fun getDelta(): LocationWeatherDelta? {
        location.threadController.checkThread()
        return myDelta
    }
}
