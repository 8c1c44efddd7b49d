/*
 * A horizontal bar holding the play button, the timeline seek bar and the section around it, all
 * inflated from a layout. When intercepting is enabled, a down event in the strips around the seek
 * bar's axis is taken from the children in onInterceptTouchEvent. The rest of that gesture reaches
 * handleTouch through the bar's own touch listener, which moves the timeline to the finger and
 * hides its label until release. interceptingTouch carries the decision from the intercept step to
 * handleTouch.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import rs.weather.radar.logging.Logger;

import yo.app.R;

public class RadarTimeControlBar extends LinearLayout {

    private RadarPlayButton playButton;
    private TimeLineSeekBar timeLineSeekBar;
    /**
     * True from an intercepted ACTION_DOWN until the following ACTION_UP; handleTouch ignores
     * every event while it is false.
     */
    private boolean interceptingTouch = false;
    private boolean interceptEnabled = false;
    private ViewGroup seekBarSection;

    public RadarTimeControlBar(Context context) {
        super(context);
        bindViews();
    }

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public RadarTimeControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews();
    }

    public TimeLineSeekBar getTimeLineSeekBar() {
        return this.timeLineSeekBar;
    }

    private void bindViews() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(getContext()).inflate(R.layout.view_radar_time_control_bar, this, true);
        playButton = (RadarPlayButton) findViewById(R.id.btn_action);
        timeLineSeekBar = (TimeLineSeekBar) findViewById(R.id.sb_current_time);
        seekBarSection = (ViewGroup) findViewById(R.id.seek_bar_section);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onBarTouch(v, event);
            }
        });
    }

    private boolean onBarTouch(View v, MotionEvent event) {
        return handleTouch(v, event);
    }

    /**
     * Works in raw screen coordinates and accepts four regions around the seek bar but not the
     * seek bar itself: above it inside this bar, below it, and left or right of the axis inside
     * seekBarSection. Example with the bar top at y 1000, the padded seek bar top at 1020, a seek
     * bar 40 high and an axis from x 50 to 550: a touch at (300, 1010) is on the top strip, while
     * (300, 1040) lies on the seek bar and returns false.
     */
    private boolean isOnSeekBar(MotionEvent event) {
        SeekBar seekBar = timeLineSeekBar.getSeekBarWithLabel().getSeekBar();
        int[] loc = new int[2];
        this.getLocationOnScreen(loc);
        int[] seekBarLoc = new int[2];
        seekBar.getLocationOnScreen(seekBarLoc);
        float startX = seekBarLoc[0] + seekBar.getPaddingLeft();
        float startY = seekBarLoc[1] + seekBar.getPaddingTop();
        boolean touchedOnTopAxis = event.getRawY() < startY && event.getRawY() > loc[1] && event.getRawX() > (float) startX && event.getRawX() < (float) (startX + timeLineSeekBar.getSeekBarWithLabel().getAxisWidth());
        boolean touchedOnBottomAxis = event.getRawY() > startY + seekBar.getHeight() && event.getRawY() < startY + this.getHeight() && event.getRawX() > startX && event.getRawX() < (startX + timeLineSeekBar.getSeekBarWithLabel().getAxisWidth());
        int[] sectionLoc = new int[2];
        seekBarSection.getLocationOnScreen(sectionLoc);
        boolean touchRightSection = event.getRawX() >= startX + timeLineSeekBar.getSeekBarWithLabel().getAxisWidth() && event.getRawX() <= sectionLoc[0] + seekBarSection.getWidth();
        boolean touchLeftSection = event.getRawX() <= startX && event.getRawX() >= sectionLoc[0];
        boolean touchedOnSection = event.getRawY() >= sectionLoc[1] && event.getRawY() <= sectionLoc[1] + seekBarSection.getHeight();
        touchRightSection = touchRightSection && touchedOnSection;
        touchLeftSection = touchLeftSection && touchedOnSection;
        return (touchedOnTopAxis || touchedOnBottomAxis || touchLeftSection || touchRightSection);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, every touch is left to the children.
        if (!interceptEnabled) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN : {
                boolean touchedOnSeekBar = isOnSeekBar(ev);
                if (touchedOnSeekBar) {
                    Logger.logDebug("YoRadar::RadarTimeControlBar", "onInterceptTouchEvent: intercepting action=%d", ev.getAction());
                    // Returning true on ACTION_DOWN makes this bar the target for the rest of the
                    // gesture, so Android sends the following events to its touch listener and
                    // handleTouch without calling this method again.
                    interceptingTouch = true;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP : {
                interceptingTouch = false;
                break;
            }
        }

        // Any event other than an intercepted down clears the flag, so a gesture that starts
        // outside the strips never reaches handleTouch's seeking.
        interceptingTouch = false;
        return false;
    }

    public boolean handleTouch(View v, MotionEvent event) {
        if (!interceptingTouch) {
            return false;
        }
        // The region is checked again on every event, so the timeline follows the finger only
        // while it stays inside the strips.
        boolean touchedOnSeekBar = isOnSeekBar(event);

        if (touchedOnSeekBar) {
            Logger.logDebug("YoRadar::RadarTimeControlBar", "onTouch: action=%d", event.getAction());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    timeLineSeekBar.hideLabel();
                    timeLineSeekBar.seekToEvent(event);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    interceptingTouch = false;
                    timeLineSeekBar.showLabel();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    timeLineSeekBar.seekToEvent(event);
                    return true;
                }
            }
        }
        // An up outside the strips still ends the gesture and calls showLabel.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            interceptingTouch = false;
            timeLineSeekBar.showLabel();
        }
        return false;
    }

    public void setPlayVisible(boolean visible) {
        // GONE rather than INVISIBLE lets the linear layout give the freed width to the other
        // children.
        playButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }

    public ViewGroup getSeekBarSection() {
        return seekBarSection;
    }
}
