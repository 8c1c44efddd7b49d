/*
 * Shows a fading status panel for a moment model's weather: an updating message, an error, missing
 * or expired weather, or the last update time, plus an optional details line with station name.
 * Model changes and weather-task launch and finish events all lead to update(), which picks the
 * label text and visibility and fades the panel toward a target alpha. After each task finishes, a
 * timer keeps the error or update-time message up for a short window, then its tick calls update()
 * again. Task listeners are changed on the main thread, while UI state changes are queued onto the
 * panel's own thread controller. Pointer input becomes onAction or onErrorAction.
 */
package yo.lib.gl.ui.weather

import android.text.TextUtils

import com.crashlytics.android.Crashlytics

import rs.lib.Log
import rs.lib.RsSystemContext
import rs.lib.WeatherError
import rs.lib.AppFlags
import rs.lib.dates.LocaleStrings
import rs.lib.event.DeltaEvent
import rs.lib.core.event.Signal
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.Container
import rs.lib.gl.ui.IPressable
import rs.lib.gl.ui.Panel
import rs.lib.gl.ui.RsThemeImpl
import rs.lib.gl.ui.layout.HorizontalLayout
import rs.lib.gl.ui.layout.VerticalLayout
import rs.lib.core.BuildFlags
import rs.lib.mp.RsRunnable
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskWrapper
import rs.lib.core.time.Timer
import rs.lib.display.Bitmap
import rs.lib.display.PointerEvent
import rs.lib.util.GeneralUtil

import yo.lib.gl.YoGlLibrary
import yo.lib.model.location.StationInfo
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherUtil

/**
 * Weather state notifications: "No weather", update progress, errors etc.
 */
class WeatherStatePanel(val myMomentModel: MomentModel) : Panel(Container(createRootLayout())) {
    /**
     * Assigned in doInit, so using them before initialization throws; the label and reload buttons
     * share a horizontal row, and the change and details buttons sit below it.
     */
    private lateinit var myChangeButton: Button
    private lateinit var myDetailsButton: Button
    private lateinit var myLabelButton: Button
    private lateinit var myReloadButton: Button
    @JvmField
    var onAction = Signal<Any?>()
    @JvmField
    var onErrorAction = Signal<Any?>()
    private lateinit var myHorizontalContainer: Container
    /**
     * Set true on task launch and false on task finish, each time through a runnable queued on the
     * panel's thread controller, so update() reads it on that thread.
     */
    var myIsWeatherTaskRunning = false
    private var myIsEditable = false
    /**
     * While it runs, update() may show the error or the update time; each task finish sets its
     * delay to NOTIFICATION_DELAY or MANUAL_UPDATE_NOTIFICATION_DELAY and restarts it.
     */
    var myNotificationTimer = Timer(NOTIFICATION_DELAY, 1)
    private lateinit var myPencilIcon: Bitmap
    private lateinit var mySmallPencilIcon: Bitmap
    /**
     * The task whose finish and progress signals this panel listens to; only one is tracked, and
     * it is touched on the main thread.
     */
    var myCurrentWeatherTask: CompositeTask? = null
    @JvmField
    var showWeatherErrorFeedback = true
    /**
     * Error of the weather currently shown, if any
     */
    var currentError: WeatherError? = null
        private set
    /**
     * If weather update was initiated by user action
     */
    var myWasManualUpdate = false

    private val onReloadAction = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            // The reload request is queued on the main thread, where onWeatherTaskLaunch checks
            // that task events arrive.
            RsSystemContext.geti().mainThreadController.queue({myMomentModel.location.weather.loadWeather(true)})
        }
    }

    private val onMomentModelChange = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Assumes every change event is a DeltaEvent carrying a MomentModelDelta; any other
            // event type throws ClassCastException. Only full or weather changes refresh the
            // panel.
            val delta = ((event as DeltaEvent).delta) as MomentModelDelta
            if (delta.all || delta.weather) {
                update()
            }
        }
    }

    private val onWeatherTaskLaunch = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            Log.log("WeatherStatePanel.onWeatherTaskLaunch()")
            RsSystemContext.geti().mainThreadController.checkThread()
            // A new launch while a task is still tracked is logged. The earlier task's listeners
            // are detached once the new task is tracked.
            if (myCurrentWeatherTask != null) {
                Crashlytics.logException(IllegalStateException("myCurrentWeatherTask is not null"))
            }
            val task = (event as TaskEvent).task as CompositeTask
            // A task already finished would never fire its finish signal, so it is not tracked and
            // the running flag is left unchanged.
            if (task.isFinished) {
                // was it finished synchronously?
                return
            }
            // The earlier task must be detached because onWeatherTaskFinish clears whatever task
            // is tracked; without this, the old task finishing would untrack the new one.
            myCurrentWeatherTask?.onFinishSignal?.remove(onWeatherTaskFinish)
            myCurrentWeatherTask?.onProgressSignal?.remove(onWeatherTaskProgress)
            myCurrentWeatherTask = task
            task.onProgressSignal.add(onWeatherTaskProgress)
            task.onFinishSignal.add(onWeatherTaskFinish)
            // update() checks the panel's thread, so the state change is queued there rather than
            // run on the main thread.
            threadController.queueEvent(object : RsRunnable {
                override fun run() {
                    myIsWeatherTaskRunning = true
                    update()
                }
            })
        }
    }

    private val onWeatherTaskFinish = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            Log.log("WeatherStatePanel, onWeatherTaskFinish()")
            // Precondition: a finish only arrives while a task is tracked; otherwise this throws.
            val task = myCurrentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
            val currentTask = myCurrentWeatherTask
            if (currentTask != null) {
                currentTask.onFinishSignal.remove(this)
                currentTask.onProgressSignal.remove(onWeatherTaskProgress)
            }
            myCurrentWeatherTask = null
            // Computed here, before queuing, while the finished task tree is still at hand.
            val manual = hasManualTask(task)
            this@WeatherStatePanel.threadController.queueEvent(object : RsRunnable {
                override fun run() {
                    myWasManualUpdate = manual
                    myIsWeatherTaskRunning = false
                    // Example: a manual reload gives a 3000 window and an automatic one 1000;
                    // reset and start restart the countdown even if the timer was still running.
                    myNotificationTimer.setDelay(if (myWasManualUpdate) MANUAL_UPDATE_NOTIFICATION_DELAY else NOTIFICATION_DELAY)
                    myNotificationTimer.reset()
                    myNotificationTimer.start()
                    update()
                }
            })
        }
    }

    val onWeatherTaskProgress = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
        }
    }
    private val tickNotification = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Each tick recomputes the label, so the result follows whether the timer is still
            // running.
            update()
        }
    }

    private val handleMotion = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            val e = event as PointerEvent
            // Every pointer event is marked handled. Down starts a press, move refreshes the
            // pressed look, and up may dispatch an action.
            e.handled = true
            if (e.isDown()) {
                this@WeatherStatePanel.onTouchBegan(e)
            } else if (e.isMove()) {
                this@WeatherStatePanel.onTouchMove()
            } else if (e.isUp()) {
                this@WeatherStatePanel.onTouchEnd(e)
            }
        }
    }

    init {
        name = "weatherStatePanel"
        // The panel starts hidden and fully transparent; update() later fades it in with
        // setTargetAlpha.
        isVisible = false
        alpha = 0f
    }

    override fun doDispose() {
        // Stopped so a pending tick cannot call update() on a disposed panel.
        myNotificationTimer.stop()
        super.doDispose()
    }

    override fun doInit() {
        // doInit needs a stage for its theme and density; without one it throws.
        val uiManager = stage?.uiManager ?: throw NullPointerException("stage is null")
        val data = uiManager.theme as RsThemeImpl

        myPencilIcon = YoGlLibrary.getThreadInstance().uiAtlas.createImage("pencil")
        myPencilIcon.scaleX = 1f
        myPencilIcon.scaleY = 1f
        mySmallPencilIcon = YoGlLibrary.getThreadInstance().uiAtlas.createImage("pencil")
        mySmallPencilIcon.scaleX = .8f
        mySmallPencilIcon.scaleY = .8f

        val layout = HorizontalLayout()
        layout.setVerticalAlign(2)
        myHorizontalContainer = Container(layout)
        myHorizontalContainer.setAutoSize(true)
        // Children are added in this order, so the vertical root layout stacks the label and
        // reload row first, then the change button, then the details button.
        content.addChild(myHorizontalContainer)

        val labelButton = Button()
        labelButton.sizeToContent = true
        labelButton.name = "yo-transparent-button"
        labelButton.setPressEffect("alpha")
        labelButton.setHoverEffect("color")
        labelButton.init()
        labelButton.requestLabel().setText("")
        // The label is only text; presses are handled by the panel as a whole through
        // handleMotion.
        labelButton.setInteractive(false)
        myLabelButton = labelButton
        myHorizontalContainer.addChild(labelButton)
        labelButton.validate()

        val reloadButton = Button()
        reloadButton.sizeToContent = true
        reloadButton.setPressEffect("alpha")
        reloadButton.setHoverEffect("color")
        myReloadButton = reloadButton
        reloadButton.name = "yo-transparent-button"
        reloadButton.onAction.add(onReloadAction)
        val density = uiManager.density
        reloadButton.setIcon(YoGlLibrary.getThreadInstance().uiAtlas.createImage("reload"))
        reloadButton.pivotX = 0 * density
        reloadButton.pivotY = 0 * density
        // Keeps a touch target of at least 44 density-scaled units around the small reload icon.
        reloadButton.minTouchWidth = density * 44
        reloadButton.minTouchHeight = density * 44
        myHorizontalContainer.addChild(reloadButton)

        val changeButton = Button()
        changeButton.sizeToContent = true
        changeButton.name = "yo-transparent-button"
        changeButton.setPressEffect("alpha")
        changeButton.setHoverEffect("color")
        changeButton.init()
        changeButton.setGap(0.0f)
        changeButton.setMinHeight(0.0f)
        changeButton.requestLabel().setText(LocaleStrings.get("Change"))
        changeButton.setIcon(myPencilIcon)
        changeButton.setIconAlign(Button.ALIGN_RIGHT)
        changeButton.setInteractive(false)
        myChangeButton = changeButton
        changeButton.validate()
        content.addChild(changeButton)
        changeButton.isVisible = false

        val detailsButton = Button()
        detailsButton.name = "yo-transparent-button"
        detailsButton.sizeToContent = true
        detailsButton.setPressEffect("alpha")
        detailsButton.setHoverEffect("color")
        detailsButton.init()
        detailsButton.setGap(0.0f)
        detailsButton.setMinHeight(0.0f)
        detailsButton.requestLabel().setFontStyle(data.smallFontStyle)
        // Long station names wrap at 300 density-scaled units instead of widening the panel.
        detailsButton.requestLabel().setMaxWidth(300 * density)
        detailsButton.setInteractive(false)
        detailsButton.setIconAlign(Button.ALIGN_LEFT)
        myDetailsButton = detailsButton
        detailsButton.isVisible = false
        detailsButton.validate()
        content.addChild(detailsButton)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        threadController.checkThread()
        val uiManager = stage?.uiManager ?: throw NullPointerException("stage is null")
        val density = uiManager.density
        (myHorizontalContainer.layout as HorizontalLayout).setGap(10 * density)
        myNotificationTimer.onTick.add(tickNotification)
        onMotion.add(handleMotion)
        myMomentModel.onChange.add(onMomentModelChange)
        myMomentModel.location.weather.onNewTask.add(onWeatherTaskLaunch)
        // The existing weather task is picked up on the main thread, where task signals are
        // managed; the isDisposed check skips the work if the panel was disposed before the post
        // ran.
        RsSystemContext.geti().mainThreadController.post({
            if (isDisposed) {
                return@post
            }
            myCurrentWeatherTask = myMomentModel.location.weather.weatherTask
            with(myCurrentWeatherTask){
                this?.onFinishSignal?.add(onWeatherTaskFinish)
                this?.onProgressSignal?.add(onWeatherTaskProgress)
            }
            this@WeatherStatePanel.threadController.queueEvent(object : RsRunnable {
                override fun run() {
                    this@WeatherStatePanel.update()
                }
            })
        })
        // Shows the current state at once; the queued update above refreshes it again after any
        // running task is tracked.
        update()
    }

    override fun doStageRemoved() {
        // Detaching from the task is done on the main thread, matching where it was attached; the
        // model and timer listeners are removed right away.
        RsSystemContext.geti().mainThreadController.post({
            with(myCurrentWeatherTask){
                this?.onFinishSignal?.remove(onWeatherTaskFinish)
                this?.onProgressSignal?.remove(onWeatherTaskProgress)
            }
            myCurrentWeatherTask = null
        })
        myMomentModel.onChange.remove(onMomentModelChange)
        myMomentModel.location.weather.onNewTask.remove(onWeatherTaskLaunch)
        myNotificationTimer.onTick.remove(tickNotification)
        onMotion.remove(handleMotion)
        super.doStageRemoved()
    }

    /**
     * Whether any weather load task inside the task tree was requested manually.
     */
    fun hasManualTask(task: CompositeTask): Boolean {
        // Walks the task tree recursively, unwrapping TaskWrapper targets; any leaf that is not a
        // CompositeTask is cast to WeatherLoadTask and throws if it is another type. The loop
        // visits all children, and empty children give false. Example:
        // [wrapper→load(manual=false), composite[load(manual=true)]] returns true.
        val c = task.children
        var n = c.size
        var result = false
        for (i in 0..n - 1) {
            var t = c[i]
            if (t is TaskWrapper) {
                t = t.target ?: throw  NullPointerException("task.target is null")
            }
            var resultItem: Boolean
            if (t is CompositeTask) {
                resultItem = hasManualTask(t)
            } else {
                val weatherLoadTask = t as WeatherLoadTask
                resultItem = weatherLoadTask.request.manual
            }
            if (resultItem) result = true
        }
        return result
    }

    /**
     * TODO: make not so cluttered!!!
     */
    fun update() {
        threadController.checkThread()
        val momentWeather = myMomentModel.weather
        var stationInfo: StationInfo? = null
        val locationInfo = myMomentModel.location.info
        var isPws = false
        // Station info is only looked up for live "current" weather, falling back to the server's
        // station info when the location has none.
        if (GeneralUtil.equalsNullSafe(momentWeather.source, "current")) {
            stationInfo = locationInfo?.stationInfo
            if (stationInfo == null) {
                val si = locationInfo?.serverInfo?.getStationInfo()
                stationInfo = si
            }
        }
        if (stationInfo != null) {
            // A personal station counts only with network and no error on the moment weather, so
            // its station-specific texts show only then.
            isPws = stationInfo.isPws && RsSystemContext.geti().isNetworkAvailable() && momentWeather.error == null
        }

        // when the weather was substituted, fall back to the error of the original weather
        val error = {
            var e = momentWeather.error
            if (e == null) {
                e = momentWeather.originalWeather.error
            }
            e
        }()
        // The reload button appears only when no task is running, an error exists, the network is
        // available, feedback is on, and the error is not "internetAccessLocked".
        val isErrorFeedbackVisible = !myIsWeatherTaskRunning
                && error != null
                && RsSystemContext.geti().isNetworkAvailable()
                && showWeatherErrorFeedback
                && !GeneralUtil.equalsNullSafe(error.id, "internetAccessLocked")

        myReloadButton.isVisible = (isErrorFeedbackVisible)
        myHorizontalContainer.invalidateAll()

        // Also stores the error in currentError as a side effect, which onTouchEnd reads to choose
        // onErrorAction. An error message with no localized string falls back to "Update error".
        val errorDescription = {
            var s: String? = null
            currentError = error
            if (error != null) {
                s = LocaleStrings.get(error.message)
                if (s == null) {
                    // TODO: present more details for server error
                    s = LocaleStrings.get("Update error")
                }
            }
            s
        }()
        var isLabelVisible = false
        var showError = false
        val now = myMomentModel.moment.isLive()
        var isBottomLabelVisible = false
        // Cases are tried in priority order: updating, error while the timer runs, no weather,
        // expired, timer stopped (hidden, except a pressed debug build), else update time.
        // Example: a manual update ends with an error, so the error shows for 3000, then the panel
        // fades if the weather is present and not expired.
        if (myIsWeatherTaskRunning) {
            myLabelButton.label.setText(LocaleStrings.get("Updating weather") + "...")
            myLabelButton.setIcon(null)
            isLabelVisible = true
        } else if (error != null && showWeatherErrorFeedback
                && !GeneralUtil.equalsNullSafe(error.id, "internetAccessLocked")
                && myNotificationTimer.isRunning()) {
            myLabelButton.label.setText(errorDescription)
            isLabelVisible = true
            showError = true
        } else if (!momentWeather.have) {
            var text = LocaleStrings.get("No weather")
            if (!RsSystemContext.geti().isNetworkAvailable()) {
                text = LocaleStrings.get("No connection")
            }
            myLabelButton.label.setText(text)
            isLabelVisible = true
        } else if ((momentWeather.isExpired || momentWeather.isSubstituted && momentWeather.originalWeather.expired)
                && showWeatherErrorFeedback && !AppFlags.isExpiredWeatherHidden()) {
            // Later assignments win: a personal station overrides "Forecast displayed", which
            // overrides "Weather expired".
            var descriptionText = LocaleStrings.get("Weather expired")
            if (momentWeather.isSubstituted) {
                descriptionText = LocaleStrings.get("Forecast displayed")
            }
            if (isPws) {
                descriptionText = LocaleStrings.get("Station is out of order")
            }
            myLabelButton.label.setText(descriptionText)
            isLabelVisible = true
            isBottomLabelVisible = true
        } else if (!myNotificationTimer.isRunning()) {
            if (BuildFlags.debug) {
                isLabelVisible = myIsPressed
            }
        } else {
            myLabelButton.label.setText(WeatherUtil.formatUpdateTime(momentWeather, now))
            isLabelVisible = true
        }
        // The label button stays visible; showing and hiding the whole panel is done through
        // alpha.
        myLabelButton.isVisible = (true)
        myChangeButton.isVisible = (isPws && (showError || isBottomLabelVisible))
        // With nothing to show and the panel already hidden, the layout work below is skipped.
        if (!isLabelVisible && !isVisible) {
            return
        }

        // The details line is wanted except while an update runs with no error and the network is
        // up.
        val isBottomLabel = !(myIsWeatherTaskRunning && error == null && RsSystemContext.geti().isNetworkAvailable())
        if (myDetailsButton.isVisible != isBottomLabel) {
            myDetailsButton.isVisible = (isBottomLabel)
            content.invalidate()
            invalidate()
        }
        if (isBottomLabel) {
            var text: String?
            if (GeneralUtil.equalsNullSafe(momentWeather.source, "current") && stationInfo != null && stationInfo.getName() != null) {
                text = stationInfo.getName()
                if (text != null) {
                    val s1 = stationInfo.cleanId
                    if (s1 != null) {
                        text = s1 + " - " + text
                    }
                    if (!stationInfo.isPws) {
                        text = LocaleStrings.get("Airport") + " " + text
                    }
                }
            } else {
                text = ""
            }
            // In the expired case the update time goes on a second line of the details text.
            if (stationInfo != null) {
                if (isBottomLabelVisible) {
                    text += "\n" + WeatherUtil.formatUpdateTime(momentWeather, now)
                }
            }
            if (!RsSystemContext.geti().isNetworkAvailable() && momentWeather.have) {
                // if we display forecast or outdated weather
                text = LocaleStrings.get("No connection")
            }

            myDetailsButton.requestLabel().setText(text)
            // An empty text hides the details button even when the bottom label was wanted.
            myDetailsButton.isVisible = (!TextUtils.isEmpty(text))
            myDetailsButton.invalidate()
            invalidate()
        }

        var targetAlpha = 0f
        // When the panel goes from hidden to showing, alpha is reset to 0 so it fades in from
        // transparent.
        if (isLabelVisible && !isVisible) {
            alpha = targetAlpha
        }

        targetAlpha = if (isLabelVisible) 1f else 0f
        setTargetAlpha(targetAlpha)
        invalidate()
        myLabelButton.invalidate()
        myHorizontalContainer.invalidate()
        validate()
    }

    private fun onTouchBegan(e: PointerEvent) {
        Log.log("WeatherStatePanel.onTouchBegan(), " + "e.consumed=" + e.consumed)
        if (!e.consumed) {
            setPressed(true)
        }
    }

    private fun onTouchMove() {
        reflectPress()
    }

    private fun onTouchEnd(e: PointerEvent) {
        Log.log("WeatherStatePanel.onTouchEnd()")
        // An action fires only if the press began here, the pointer is still over the panel, and
        // nothing consumed the release; the change button takes precedence over the error action.
        if (myIsPressed && isHit && !e.consumed) {
            if (myChangeButton.isVisible) {
                onAction.dispatch(null)
            }
            else if (currentError != null) {
                onErrorAction.dispatch(null)
            }
        }
        setPressed(false)
    }

    override fun setPressed(isPressed: Boolean) {
        // Repeated calls with the same value do nothing, so reflectPress and update() run only on
        // a real change.
        if (myIsPressed == isPressed) {
            return
        }
        myIsPressed = isPressed
        reflectPress()
    }

    fun cancelPress() {
        setPressed(false)
    }

    private fun reflectPress() {
        // The skin looks pressed only while the pointer is still over the panel; update() follows
        // so the debug label tracks the press.
        val pressed = myIsPressed && isHit
        val skin = mySkin
        if (skin is IPressable) {
            skin.setPressed(pressed)
        }
        update()
    }

    fun setEditable(value: Boolean) {
        if (myIsEditable == value) {
            return
        }
        myIsEditable = value
        // The panel only takes pointer input while editable; the pencil icon needs the icons built
        // in doInit, so it is applied only once initialized.
        setInteractive(value)
        if (!isInitialized) {
            return
        }
        myDetailsButton.setIcon(if (myIsEditable) mySmallPencilIcon else null)
    }

    companion object {
        /**
         * Timer delays for the notification window after an automatic or a manual update.
         */
        private const val NOTIFICATION_DELAY = 1000L
        private const val MANUAL_UPDATE_NOTIFICATION_DELAY = 3000L

        private fun createRootLayout(): VerticalLayout {
            val result = VerticalLayout()
            result.setHorizontalAlign(5)
            return result
        }

    }
}
