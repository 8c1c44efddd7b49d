/*
 * Shows a rating prompt in one of two layouts, chosen by the "five_star_trick" preference. With
 * the preference off, a rate button logs a rate click and opens the store. With it on, a star bar
 * is shown instead: a full rating opens the store, and any lower rating schedules a reminder.
 * While the dialog is up, a timer ticks, and each tick logs to Tracker.shared. A rating, a cancel
 * or stop() halts the timer.
 */
package yo.host.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import rs.lib.RsSystemContext
import rs.lib.dates.LocaleStrings
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.core.time.Timer
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.host.Host
import yo.host.f.a.Analytics
import yo.host.f.a.Tracker

class RateDialog(myFragment: MainFragment) : DialogInterface.OnClickListener {
    private val fragment: MainFragment
    private lateinit var myDialog : AlertDialog
    /**
     * Ratings at or above this value open the store.
     */
    private val starThreshold = 5
    private val timer: Timer
    private val listener = ChangeListener()
    private val rateClickListener = View.OnClickListener {
        Analytics.logRateClick()
        fragment.openStore()
    }

    init {

        fragment = myFragment
        // Each tick goes to listener, which only logs to Tracker.shared; the timer runs from
        // show() until it is stopped.
        timer = Timer(1000)
        timer.events.add(listener)

    }

    private val mainActivity: MainActivity
        get() = fragment.mainActivity

    /**
     * Detaching listener means a later show() still starts the timer, but its ticks no longer log
     * anything.
     */
    fun stop() {
        timer.events.remove(listener)
        timer.stop()
    }

    fun show() {
        RsSystemContext.geti().analytics.logEvent("show_rate_five_star", Bundle())

        val host = Host.geti()
        // Every visibility and text choice below branches on this one flag, so the button and the
        // star bar are never both shown.
        val fiveStarTrick = host.preferences.getBoolean("five_star_trick")

        var builder = AlertDialog.Builder(mainActivity)
        var view = LayoutInflater.from(mainActivity).inflate(R.layout.five_star_dialog_layout, null)
        var title: TextView = view.findViewById(R.id.title)
        title.visibility = if (fiveStarTrick) View.VISIBLE else View.GONE

        val rateButton: Button = view.findViewById(R.id.rate_button)
        if (!fiveStarTrick) {
            rateButton.text = LocaleStrings.get("Rate YoWindow")
            rateButton.setOnClickListener(this.rateClickListener)
        } else {
            title.text = LocaleStrings.get("Rate YoWindow")
            rateButton.visibility = View.GONE
        }

        var ratingBar:RatingBar = view.findViewById(R.id.ratingBar)
        if (fiveStarTrick) {
            ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, rating, _ ->
                if (rating >= starThreshold) {
                    Analytics.logRateClick()
                    fragment.openStore()
                } else {
                    fragment.remindLater.remind()
                }
                // Any rating closes the dialog and stops the ticks, then logs one more event.
                myDialog.dismiss()
                timer.stop()
                Tracker.shared.logEvent()
            }
            ratingBar.visibility = View.VISIBLE
        } else ratingBar.visibility = View.GONE

        var thanks: String = LocaleStrings.get("Thank you!") + " :-)"
        var textThanks: TextView = view.findViewById(R.id.text_thanks)
        textThanks.text = thanks
        builder.setView(view)
        // A cancel, for example by the back key, only stops the timer, with no store visit and no
        // reminder.
        builder.setOnCancelListener(fun(dialog: DialogInterface?) {
           timer.stop()
        })
        // myDialog is first set here, so onClick or the rating callback would throw
        // UninitializedPropertyAccessException if it ran before show().
        myDialog = builder.create()
        myDialog.show()
        timer.start()
    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        myDialog.dismiss()
    }

    // Called on each timer tick while the dialog is shown.
    private class ChangeListener : EventListener<Event> {

        override fun onEvent(o: Event) {


            handleEvent(o)
        }

        fun handleEvent(event: Event) {
            Tracker.shared.logEvent()
        }
    }

    companion object
}
