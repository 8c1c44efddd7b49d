/*
 * Builds a timeline control from a labelled seek bar, a row of time labels and a bar of weather
 * icons. setValues stores the time points and flags a pending layout. The next onLayout places
 * fixed labels for the first point, the first day start and the last point, fills the gaps with as
 * many evenly spaced labels as fit, and caches their pixel positions. Seek bar callbacks rebuild a
 * floating label for the current progress, redraw the row and pass the event to the
 * ProgressChangeListener. Label clicks and external touch events become progress through the seek
 * bar's x-to-progress mapping.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import rs.lib.RsSystemContext;
import rs.lib.android.ui.RtlUtil;
import rs.lib.collections.ListUtil;
import rs.lib.core.BuildFlags;
import rs.lib.time.Time;
import rs.lib.time.TimeFormat;

import rs.weather.radar.logging.Logger;

import yo.app.R;

public class TimeLineSeekBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "YoRadar::TimeLineSeekBar";
    /**
     * With mode 1, intermediate label times round to the nearest whole hour; with any other mode,
     * they are pushed up to the next half-hour mark.
     */
    private static final int ROUNDING_MODE_DEFAULT = 1;
    private SeekBarWithLabel myFrontSeekBar;
    private ViewGroup myLabelContainer;
    /**
     * Used only to measure label widths; neither view is added to the layout.
     */
    private TextView measureLabel;
    private TextView dayMeasureLabel;
    /**
     * Runs parallel to labels: entry i gives the pixel edges of labels.get(i), and redrawLabels
     * depends on that pairing.
     */
    private List<LabelPosition> cellLabels;
    private List<TimePoint> timePoints;
    private List<TimeLabel> labels;
    private TimeLabel currentLabel;
    private int firstDayIndex;
    /**
     * Index in timePoints of the first day-start point; updateCurrentLabel treats it like the two
     * ends and shows no floating label there.
     */
    private int highlightIndex;
    private ProgressChangeListener progressListener;
    /**
     * Set by setValues so labels are built in the next onLayout, once the seek bar axis has been
     * measured.
     */
    private boolean pendingLayout;
    private WeatherCellsBar weatherBar;
    private int roundingMode = ROUNDING_MODE_DEFAULT;
    /**
     * Offset in hours that Time.plusHours adds to every label time; as a float it can hold
     * fractional offsets.
     */
    private float timeZone;

    public TimeLineSeekBar(Context context) {
        super(context);
        init(context);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SeekBarWithLabel getSeekBarWithLabel() {
        return this.myFrontSeekBar;
    }

    /**
     * Inflates the layout into this view. The weather bar copies the seek bar's horizontal padding
     * so its icons span the same track.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_time_line_seekbar, this, true);

        myFrontSeekBar = findViewById(R.id.seek_bar);
        myFrontSeekBar.setOnSeekBarChangeListener(this);

        myLabelContainer = findViewById(R.id.time_line);
        weatherBar = findViewById(R.id.icons);
        weatherBar.setPadding(myFrontSeekBar.getPaddingLeft(), 0, myFrontSeekBar.getPaddingRight(), 0);

        measureLabel = (TextView)inflater.inflate(R.layout.view_time_line_item, this, false);
        dayMeasureLabel = (TextView)inflater.inflate(R.layout.view_time_line_day_item, this, false);
    }

    /**
     * Runs for every progress change, whether it comes from the user or from code. progress is
     * used directly as an index into timePoints, so it has to stay below timePoints.size().
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Logger.logDebug(TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        updateCurrentLabel(progress);
        if (progressListener != null) {
            progressListener.onProgressChange(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger.logDebug(TAG, "onStartTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onTouchStart(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.logDebug(TAG, "onStopTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onTouchEnd(seekBar);
        }
    }

    public void hideLabel() {
        myFrontSeekBar.beginDrag();
    }

    public void showLabel() {
        myFrontSeekBar.endDrag();
    }

    public WeatherCellsBar getWeatheCellsBar() {
        return weatherBar;
    }

    /**
     * Label cells carry their index in the tag. A click moves the seek bar to the progress under
     * the label's centre, then reports a user change and a touch end, as if the user had dragged
     * there.
     */
    @Override
    public void onClick(View view) {
        if (!(view instanceof TextView)) {
            return;
        }
        Integer timeLineIndex = (Integer) view.getTag();
        int x = (int) ViewCompat.getX(view) + view.getWidth() / 2;
        int progress = myFrontSeekBar.xToProgress(x);
        Logger.logDebug(TAG, "onClick: picked progress %d for timeline position %d", progress, timeLineIndex);
        myFrontSeekBar.setProgress(progress);
        if (progressListener != null) {
            progressListener.onProgressChange(myFrontSeekBar.getSeekBar(), progress, true);
            progressListener.onTouchEnd(myFrontSeekBar.getSeekBar());
        }
    }

    /**
     * Maps a raw screen touch onto progress. A touch left of the track start, or past the axis
     * width, clamps to an end, with the two ends swapped under RTL. Otherwise x is measured from
     * the bar's left edge, or from its right edge in RTL, where the offset comes out negative and
     * Math.abs makes it positive. For example, in RTL with the bar at screen x 100, width 500, a
     * touch at 400 gives origin 600, offset -200, and progress for x 200.
     */
    public void seekToEvent(MotionEvent event) {
        int[] originInScreenPosition = new int[2];
        myFrontSeekBar.getSeekBar().getLocationOnScreen(originInScreenPosition);

        int axisStart = myFrontSeekBar.getSeekBar().getPaddingLeft();
        int originX = 0;
        if (event.getRawX() <= originInScreenPosition[0] + axisStart) {
            originX = RtlUtil.isRtl(this) ? myFrontSeekBar.getAxisWidth() : 0;
        }
        else if (event.getRawX() >= originInScreenPosition[0] + myFrontSeekBar.getAxisWidth()) {
            originX = RtlUtil.isRtl(this) ? 0 : myFrontSeekBar.getAxisWidth();
        }
        else {
            if (RtlUtil.isRtl(this)) {
                originInScreenPosition[0] += myFrontSeekBar.getSeekBar().getWidth();
            }
            originX = Math.round(event.getRawX()) - originInScreenPosition[0];
        }
        int progress = myFrontSeekBar.xToProgress(Math.abs(originX));
        myFrontSeekBar.setProgress(progress);
        if (progressListener != null) {
            progressListener.onProgressChange(myFrontSeekBar.getSeekBar(), progress, true);
        }
    }

    public void setMax(int max) {
        myFrontSeekBar.setMax(max);
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        progressListener = listener;
    }

    /**
     * Building labels needs the measured axis width, so it is deferred to onLayout through
     * pendingLayout.
     */
    public void setValues(List<TimePoint> values) {
        myFrontSeekBar.setValues(values);
        timePoints = values;
        pendingLayout = true;
        requestLayout();
    }

    /**
     * Labels are rebuilt only on the first layout after setValues; later layout passes leave the
     * existing label views in place.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!pendingLayout && myLabelContainer.getChildCount() == 0) {
            return;
        }
        if (pendingLayout) {
            buildLabels();
            pendingLayout = false;
        }
    }

    /**
     * Needs at least one time point and one point with dayStart set, because the index found for
     * the day start is passed straight to get. The anchors sit at axis fractions 0, the day
     * point's own position, and 1. Each gap between anchors then gets as many intermediate labels
     * as its pixel width allows.
     */
    private void buildLabels() {
        List<TimePoint> timePoints = this.timePoints;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView tmpLabel = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);
        int labelsMargin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        List<TimeLabel> labels = new ArrayList<>();
        List<LabelPosition> positions = new ArrayList<>();
        TimePoint first = timePoints.get(0);
        TimePoint day = timePoints.get(highlightIndex = ListUtil.indexOf(timePoints, new ListUtil.Condition<TimePoint>() {
            @Override
            protected boolean condition() {
                return item.dayStart;
            }
        }));
        TimePoint last = timePoints.get(timePoints.size() - 1);
        labels.add(new TimeLabel(0, first.text, first, Time.plusHours(first.timeMillis, timeZone)));
        labels.add(new TimeLabel(day.position, day.text, day, Time.plusHours(day.timeMillis, timeZone)));
        labels.add(new TimeLabel(1, last.text, last, Time.plusHours(last.timeMillis, timeZone)));
        TimeLabel startLabel = labels.get(0);
        TimeLabel dayLabel = labels.get(1);
        dayLabel.dayLabel = true;
        TimeLabel endLabel = labels.get(2);
        this.labels = labels;
        // A wide sample time string sets the spacing budget, so every inserted label leaves room
        // for any formatted time.
        measureLabel.setText("99:99 AM");
        measureLabel.measure(0, 0);
        LabelPosition startLabelPosition, dayLabelPosition, endLabelPosition;

        int labelWidth = measureLabel.getMeasuredWidth() + labelsMargin;
        startLabelPosition = computeLabelPosition(startLabel);
        dayLabelPosition = computeLabelPosition(dayLabel);
        // Number of labels that fit in the gap is its pixel width divided by one label slot. For
        // example, a 300 px gap with 96 px slots gives 3.
        int startLabelCount = Math.round(Math.abs(dayLabelPosition.left - startLabelPosition.right)) / labelWidth;
        if (startLabelCount > 0) {
            addIntermediateLabels(labels, startLabelCount, startLabel, dayLabel);
        }

        dayLabelPosition = computeLabelPosition(dayLabel);
        endLabelPosition = computeLabelPosition(endLabel);
        int endLabelCount = Math.round(Math.abs(endLabelPosition.left - dayLabelPosition.right)) / labelWidth;
        if (endLabelCount > 0) {
            addIntermediateLabels(labels, endLabelCount, dayLabel, endLabel);
        }

        // Positions are computed only after all insertions, in list order, which keeps cellLabels
        // aligned index by index with labels.
        positions.clear();
        for (TimeLabel label : labels) {
            positions.add(computeLabelPosition(label));
        }

        this.cellLabels = positions;
        this.firstDayIndex = ListUtil.indexOf(this.labels, new ListUtil.Condition<TimeLabel>() {
            @Override
            protected boolean condition() {
                return item.timePoint != null && item.timePoint.dayStart;
            }
        });
        redrawLabels();
    }

    /**
     * Cuts the span between two labels into labelsNumber + 1 equal steps and inserts a label at
     * each step just before right, so the list stays ordered by position. For example, left 0,
     * right 0.5 and 3 labels give a step of 0.125 and positions 0.125, 0.25, 0.375. Both labels
     * must carry a timePoint.
     */
    private void addIntermediateLabels(List<TimeLabel> labels, int labelsNumber, TimeLabel left, TimeLabel right) {
        float leftPos = left.timePoint.position;
        float rightPos = right.timePoint.position;
        float distance = rightPos - leftPos;
        float step = distance / (labelsNumber + 1);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int i = 1; i <= labelsNumber; ++i) {
            float position = leftPos + step * i;
            long timeMillis = myFrontSeekBar.progressToTime(position);
            String timeLabel;
            // Default mode rounds in UTC: 13:40 becomes 14:00 and 13:20 becomes 13:00. The
            // position is not moved, so the label stays at the unrounded spot.
            if (roundingMode == ROUNDING_MODE_DEFAULT) {
                calendar.setTimeInMillis(timeMillis);
                int minute = calendar.get(Calendar.MINUTE);
                calendar.set(Calendar.MINUTE, 0);
                if (minute > 30) {
                    calendar.add(Calendar.HOUR, 1);
                }
                timeMillis = Time.plusHours(calendar.getTimeInMillis(), timeZone);
            }
            else {
                // 13:10 moves to 13:30 and 13:40 to 14:00, and the position is recomputed from the
                // rounded time. A time already on :00 or :30 is left as it is.
                int minute = Time.minuteOf(timeMillis);
                if (minute > 0 && minute < 30) {
                    timeMillis += TimeUnit.MINUTES.toMillis(30 - minute);
                    position = myFrontSeekBar.timeToProgress(timeMillis);
                }
                else if (minute > 30 && minute < 60) {
                    timeMillis += TimeUnit.MINUTES.toMillis(60 - minute);
                    position = myFrontSeekBar.timeToProgress(timeMillis);
                }
                // The timezone shift is applied after rounding in both modes, so the rounding
                // works on the unshifted instant.
                timeMillis = Time.plusHours(timeMillis, timeZone);
            }

            timeLabel = formatTime(timeMillis);
            labels.add(labels.indexOf(right), new TimeLabel(position, timeLabel, timeMillis));
        }
    }

    /**
     * On a 12-hour clock, whole hours use the short format; every other time uses the full format.
     */
    public final static String formatTime(long timeMillis) {
        TimeFormat formatter = RsSystemContext.geti().getTimeFormat();
        if (!formatter.is24Hour() && Time.minuteOf(timeMillis) == 0) {
            return formatter.formatShort(timeMillis);
        }
        return formatter.format(timeMillis, false, false);
    }

    /**
     * Negative values throw. Valid values are posted to the seek bar's message queue, so they are
     * applied after the current UI work instead of immediately.
     */
    public void setProgress(int progress) {
        if (progress < 0)
            throw new RuntimeException("Invalid progress value " + progress);
        myFrontSeekBar.post(() -> applyProgress(progress));
    }

    private void applyProgress(int progress) {
        myFrontSeekBar.setProgress(progress);
    }

    /**
     * The first point, the last point and the day-start point already carry fixed labels, so no
     * floating label is made for them. Position is progress / (n - 1): with 13 points, progress 3
     * gives 0.25. With one point, progress 0 takes the first branch, so the division is never
     * reached.
     */
    private void updateCurrentLabel(int progress) {

        if (progress == 0 || progress == timePoints.size() - 1 || progress == highlightIndex) {
            currentLabel = null;
        }
        else {
            TimePoint timePoint = timePoints.get(progress);
            float position = (float)progress / (timePoints.size() - 1);
            currentLabel = new TimeLabel(position, myFrontSeekBar.getLabelForProgress(), timePoint, Time.plusHours(timePoint.timeMillis, timeZone));
        }
        redrawLabels();
    }

    /**
     * Rebuilds every label view on each call. The floating label goes in first, with no click
     * listener. Fixed labels overlapping it within the margin are left out, and the rest get their
     * index as tag plus a click listener.
     */
    private void redrawLabels() {
        myLabelContainer.removeAllViews();
        if (cellLabels == null || cellLabels.isEmpty()) {
            return;
        }
        LabelPosition currentLabelPosition = null;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (this.currentLabel != null) {
            currentLabelPosition = computeLabelPosition(currentLabel);
            TextView cell = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            cell.setText(currentLabel.text);
            ViewCompat.setX(cell, currentLabelPosition.left);
            if (BuildFlags.debug) {
                // Debug builds tint the floating label so its bounds can be seen.
                cell.setBackgroundColor(0x55ff0000);
            }
            myLabelContainer.addView(cell);
        }
        final int margin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        for (int i = 0; i < cellLabels.size(); i++) {
            LabelPosition position = cellLabels.get(i);
            boolean skipOverlappingLabel = currentLabelPosition != null && overlaps(currentLabelPosition, position, margin);
            if (skipOverlappingLabel) {
                continue;
            }
            TextView cell = (TextView) inflater.inflate(position.layoutResId, this, false);
            cell.setText(labels.get(i).text);
            cell.setTag(i);
            cell.setOnClickListener(this);
            ViewCompat.setX(cell, position.left);
            myLabelContainer.addView(cell);
        }
    }

    /**
     * Two labels overlap unless one lies wholly beyond the other with at least margin between
     * them. For example, in LTR, A [100,160] and B [170,230] with margin 16 overlap, because 160 +
     * 16 is not below 170. In RTL the edge values are mirrored, so the comparisons swap sides.
     */
    private boolean overlaps(LabelPosition labelA, LabelPosition labelB, int margin) {
        if (RtlUtil.isRtl(this)) {
            return labelA.left + margin < labelB.right || labelA.right - margin > labelB.left ? false : true;
        }
        else {
            return labelA.right + margin < labelB.left || labelA.left - margin > labelB.right ? false : true;
        }
    }

    /**
     * Centres the label on the axis point at label.position, a fraction from 0 to 1 of the axis
     * width. Axis start, that point and minus half the label width are combined by
     * RtlUtil.signedSum according to layout direction. For example, width 400 and position 0.25
     * give a middle offset of 100. Day labels are measured with the day layout, which is also the
     * layout later inflated for them, so the measured width matches the drawn view.
     */
    private LabelPosition computeLabelPosition(TimeLabel label) {
        TextView cell = measureLabel;
        if (label.dayLabel) {
            cell = dayMeasureLabel;
        }
        cell.setText(label.text);
        cell.measure(0, 0);
        int labelWidth = cell.getMeasuredWidth();
        int labelOffset = labelWidth / 2;
        int x = myFrontSeekBar.getAxisStart();
        int leftLimit = myFrontSeekBar.getAxisWidth();
        int pos;
        if (label.position == 0) {
            int[] values = new int[]{x, -labelOffset};
            pos = RtlUtil.signedSum(RtlUtil.isRtl(this), values);
        }
        else if (label.position == 1) {
            int[] values = new int[]{x, leftLimit, -labelOffset};
            pos = RtlUtil.signedSum(RtlUtil.isRtl(this), values);
        }
        else {
            int middleLimit = Math.round(leftLimit * label.position);
            int[] values = new int[]{x, middleLimit, -labelOffset};
            pos = RtlUtil.signedSum(RtlUtil.isRtl(this), values);
        }
        LabelPosition labelPosition = new LabelPosition();
        labelPosition.left = pos;
        // The right edge adds the label width to the absolute left value, with the sign chosen by
        // RtlUtil for the layout direction.
        labelPosition.right = RtlUtil.signedAdd(RtlUtil.isRtl(this), Math.abs(labelPosition.left), labelWidth);
        if (label.dayLabel) {
            labelPosition.layoutResId = R.layout.view_time_line_day_item;
        } else {
            labelPosition.layoutResId = R.layout.view_time_line_item;
        }
        return labelPosition;
    }

    /**
     * Only labels built afterwards use the new mode; existing labels are not re-rounded.
     */
    public void setRoundingMode(int roundingMode) {
        this.roundingMode = roundingMode;
    }

    /**
     * Applies to labels built or refreshed after the call; labels already shown keep their old
     * shift.
     */
    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
    }

    public float getTimeZone() {
        return this.timeZone;
    }

    /**
     * Besides the seek bar's own callbacks, onClick and seekToEvent also call onProgressChange
     * with fromUser set to true.
     */
    public interface ProgressChangeListener {
        void onTouchStart(SeekBar seekBar);

        void onProgressChange(SeekBar seekBar, int progress, boolean fromUser);

        void onTouchEnd(SeekBar seekBar);
    }

    /**
     * position is the fraction along the axis, from 0 to 1. timePoint is null for intermediate
     * labels, and timeMillis already includes the timezone shift.
     */
    private static class TimeLabel {
        public float position;
        public String text;
        public TimePoint timePoint;
        public boolean dayLabel;
        public long timeMillis;

        public TimeLabel(float position, String text, long timeMillis) {
            this(position, text, null, timeMillis);
        }

        public TimeLabel(float position, String text, TimePoint timePoint, long timeMillis) {
            this.position = position;
            this.text = text;
            this.timePoint = timePoint;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * Pixel edges of a placed label, plus the layout to inflate for it: the day layout or the
     * regular one.
     */
    private static class LabelPosition {
        public float left;
        public float right;
        public int layoutResId;
    }

}
