/*
 * A vertical layout pairing a SeekBar with a floating label that names the current step and sits
 * over the thumb in a badge section. setValues supplies a list of TimePoint entries, sets the
 * bar's maximum so each index maps to one entry, and pads the bar by half the widest label. Label
 * text for an index comes from that list, and timeToProgress and progressToTime interpolate
 * between neighbouring entries. Seek bar callbacks are handled here first, redrawing the label,
 * and are then forwarded to the listener from setOnSeekBarChangeListener, with progress changes
 * delivered later through post.
 */
package yo.radar.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

import java.util.List;

import rs.lib.android.ui.RtlUtil;

import yo.app.R;

public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * Points at the most recently inflated label, since updateLabel replaces the badge content
     * each time.
     */
    private TextView progressLabel;
    private String labelText;
    private List<TimePoint> labelValues;
    private SeekBar seekBar;
    private SeekBar.OnSeekBarChangeListener userSeekListener;
    /**
     * Applied to each new label in updateLabel; false while the user drags.
     */
    private boolean labelVisible = true;
    private ViewGroup badgeSection;

    public SeekBarWithLabel(Context context) {
        super(context);
        initViews(context);
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    private void initViews(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_label, this, true);
        progressLabel = (TextView) findViewById(R.id.tv_progress);
        seekBar = (SeekBar) findViewById(R.id.bar);
        seekBar.setOnSeekBarChangeListener(this);
        badgeSection = (ViewGroup) findViewById(R.id.badge_section);
        badgeSection.setVisibility(GONE);
        Drawable thumb = ContextCompat.getDrawable(getContext(), R.drawable.ic_radar_thumb_circle);
        thumb = DrawableCompat.wrap(thumb);
        DrawableCompat.setTint(thumb, ContextCompat.getColor(getContext(), R.color.radar_progress_color));
        seekBar.setThumb(thumb);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Before layout the bar has zero width and every axis position would be zero, so the
        // change is dropped without updating the label or notifying the listener.
        if (this.seekBar.getWidth() == 0) {
            return;
        }
        labelText = labelForIndex(progress);
        updateLabel(progress);
        // The listener runs in a later message on the UI thread, after the label has been redrawn
        // and after SeekBar has finished its own callback.
        post(new Runnable() {
            @Override
            public void run() {
                notifyProgressChanged(seekBar, progress, fromUser);
            }
        });
    }

    private void notifyProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (userSeekListener != null) {
            userSeekListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only the flag changes here; the current label stays visible until the next progress
        // change inflates a new one, which is then hidden.
        labelVisible = false;
        if (userSeekListener != null) {
            userSeekListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Unlike the start of tracking, the stop reveals the current label at once.
        labelVisible = true;
        if (null != progressLabel) {
            progressLabel.setVisibility(labelVisible ? VISIBLE : INVISIBLE);
        }
        if (userSeekListener != null) {
            userSeekListener.onStopTrackingTouch(seekBar);
        }
    }

    public int getAxisWidth() {
        // Width of the track the thumb travels, without padding on either side; e.g. a bar 480
        // wide with 40 padding on each side gives 400.
        return seekBar.getWidth() - (ViewCompat.getPaddingStart(seekBar) + ViewCompat.getPaddingEnd(seekBar));
    }

    public int getAxisStart() {
        ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
        int paddingStart = ViewCompat.getPaddingStart(seekBar);
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            // Distance from the seek bar's start edge to the start of the axis: start padding,
            // plus the start margin when the layout params carry margins.
            return paddingStart + MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams) layoutParams);
        }
        return paddingStart;
    }

    public int getAxisEnd() {
        ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
        int paddingEnd = ViewCompat.getPaddingEnd(seekBar);
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            return paddingEnd + MarginLayoutParamsCompat.getMarginEnd((ViewGroup.MarginLayoutParams) layoutParams);
        }
        return paddingEnd;
    }

    private void updateLabel(int index) {
        // Each call removes the previous label before adding a freshly inflated one, so only the
        // new label remains in the badge section.
        badgeSection.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView labelView = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);
        int seekAxisStart = getAxisStart();
        int seekAxisWidth = getAxisWidth();
        int progressX = progressToX(index);
        labelView.setText(labelText);
        // Measured unconstrained so the width covers the full text; half of it centres the label
        // on the thumb.
        labelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = labelView.getMeasuredWidth() / 2;
        // The terms are the axis start, the thumb offset (none at index 0, the full axis width at
        // the maximum) and minus half the label width, combined by RtlUtil.signedSum according to
        // layout direction. E.g. axis start 40, axis width 400, max 10, index 5 and a label 60
        // wide give the terms 40, 200 and -30.
        int[] coords = index == 0 ? new int[]{seekAxisStart, -width} : index == seekBar.getMax() ? new int[]{seekAxisStart, seekAxisWidth, -width} : new int[]{seekAxisStart, progressX, -width};
        labelView.setX((float) RtlUtil.signedSum(RtlUtil.isRtl(this), coords));
        labelView.setVisibility(labelVisible ? VISIBLE : INVISIBLE);
        badgeSection.addView(labelView);
        badgeSection.setVisibility(VISIBLE);
        progressLabel = labelView;
        invalidate();
    }

    private int progressToX(int progress) {
        // Float division keeps the fraction, e.g. progress 3 of max 10 on a 400 wide axis gives
        // 120; the int cast truncates.
        float progressP = progress / (float) seekBar.getMax();
        return (int) (getAxisWidth() * progressP);
    }

    public void beginDrag() {
        // Runs the same path as a real drag start, so the listener also receives
        // onStartTrackingTouch.
        this.onStartTrackingTouch(this.seekBar);
    }

    public void endDrag() {
        this.onStopTrackingTouch(this.seekBar);
    }

    protected void setLabelAndProgress(String label, int index) {
        // The label is stored before setProgress so it is already in place when updateLabel runs
        // without a progress callback.
        this.labelText = label;
        this.seekBar.setProgress(index);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener userSeekListener) {
        this.userSeekListener = userSeekListener;
    }

    public int xToProgress(float coord) {
        float axisWidth = (float) getAxisWidth();
        float max = (float) this.seekBar.getMax();
        // Each step covers axisWidth / max pixels; the quotient is truncated and capped at max.
        // E.g. axis 400 and max 10 give steps of 40, so coord 130 maps to 3 and coord 450 to 10.
        float stepWidth = axisWidth / max;
        return (int) Math.min(max, coord / stepWidth);
    }

    public void setProgress(int index) {
        String labelText = labelForIndex(index);
        int lastIndex = seekBar.getProgress();
        setLabelAndProgress(labelText, index);
        // SeekBar does not call onProgressChanged when the value is unchanged, so the label is
        // redrawn here directly; otherwise the progress callback redraws it.
        if (lastIndex == index) {
            updateLabel(index);
        }
    }

    public String getLabelForProgress() {
        int currentIndex = this.seekBar.getProgress();
        return labelForIndex(currentIndex);
    }

    @Deprecated
    private void setProgressLabels(List<String> labels) {
    }

    public String labelForIndex(int index) {
        // Falls back to the index as digits when no list is set or the index is past its end.
        return this.labelValues != null && index < this.labelValues.size() ? this.labelValues.get(index).text : Integer.toString(index);
    }

    public float timeToProgress(long time) {
        if (this.labelValues != null && !this.labelValues.isEmpty()) {
            int i = 0;

            // Linear interpolation between the two points around the given time.
            for (int size = this.labelValues.size() - 1; i < size; ++i) {
                TimePoint prevPoint = this.labelValues.get(i);
                TimePoint nextPoint = this.labelValues.get(i + 1);
                // The first pair whose time range contains the value wins, so the list is read as
                // sorted by time; a time outside the whole range, or a list of one entry, returns
                // 0.
                if (time >= prevPoint.timeMillis && time <= nextPoint.timeMillis) {
                    // E.g. entries at 0 ms (position 0) and 600000 ms (position 1) with time
                    // 150000 give delta 0.25 and progress 0.25.
                    float delta = (float) (time - prevPoint.timeMillis) / (float) (nextPoint.timeMillis - prevPoint.timeMillis);
                    float progressDelta = (nextPoint.position - prevPoint.position) * delta;
                    return prevPoint.position + progressDelta;
                }
            }
        }

        return 0.0F;
    }

    public long progressToTime(float progress) {
        if (this.labelValues != null && !this.labelValues.isEmpty()) {
            int i = 0;

            for (int size = this.labelValues.size() - 1; i < size; ++i) {
                TimePoint prevPoint = this.labelValues.get(i);
                TimePoint nextPoint = this.labelValues.get(i + 1);
                if (progress >= prevPoint.position && progress <= nextPoint.position) {
                    float progressDelta = nextPoint.position - prevPoint.position;
                    float targetDelta = progress - prevPoint.position;
                    // The fraction is rounded to a whole percent before scaling, so results move
                    // in hundredths of the interval. E.g. positions 2 and 3 spanning 600000 ms
                    // from 1000000, with progress 2.333, give 33 percent, 198000 ms and 1198000.
                    int percentage = Math.round(targetDelta / progressDelta * 100.0f);
                    long timeDelta = (nextPoint.timeMillis - prevPoint.timeMillis) * percentage / 100L;
                    return prevPoint.timeMillis + timeDelta;
                }
            }
        }

        // -1 marks a progress outside every interval, including an empty or single-entry list.
        return -1L;
    }

    private void relayoutLabels() {
        if (this.labelValues != null && !this.labelValues.isEmpty()) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView labelView = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);
            int maxWidth = 0;

            int labelStart;
            // One scratch view measures every label text unconstrained to find the widest.
            for (labelStart = 0; labelStart < this.labelValues.size(); ++labelStart) {
                labelView.setText(this.labelValues.get(labelStart).text);
                labelView.measure(0, 0);
                maxWidth = Math.max(maxWidth, labelView.getMeasuredWidth());
            }

            // Leave room for half of the widest label on both ends of the bar.
            labelStart = maxWidth / 2;
            ViewGroup.LayoutParams layoutParams = this.seekBar.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                int start = ViewCompat.getPaddingStart(this.seekBar);
                int end = ViewCompat.getPaddingEnd(this.seekBar);
                // Each margin is half the widest label minus the matching padding, so getAxisStart
                // and getAxisEnd both return that half. E.g. a widest label of 80 and padding of
                // 16 give margins of 24.
                MarginLayoutParamsCompat.setMarginStart(marginParams, labelStart - start);
                MarginLayoutParamsCompat.setMarginEnd(marginParams, labelStart - end);
                this.seekBar.setLayoutParams(marginParams);
            }

            this.postInvalidate();
        }

    }

    public void setValues(List<TimePoint> labels) {
        this.labelValues = labels;

        // The maximum is the last index, so each step of the bar corresponds to one entry; e.g. 13
        // entries give progress 0 to 12.
        this.seekBar.setMax(labels.size() - 1);
        relayoutLabels();
        invalidate();
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

}
