/*
 * Builds the row of weather cells shown under the radar timeline. loadWeather fetches current and
 * forecast weather in parallel. When that load finishes, prepareData splits the timeline into
 * equal-width cells and maps each cell's slice to a time span through TimeRange objects built from
 * the overlay's frames. Each cell's icon comes from the forecast interval with the highest
 * precipitation priority, or from current weather for the cell holding the now frame. applyCells
 * then hands the list to the bar and readySignal turns true, so location, overlayController and
 * weatherCellsBar must be assigned before a load finishes.
 */
package yo.radar.cells;

import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rs.lib.Log;
import rs.lib.RsSystemContext;
import rs.lib.android.ui.ScreenInfo;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.signal.ValueSignal;
import rs.lib.android.ui.DisplayUtil;
import rs.weather.radar.logging.Logger;
import rs.weather.radar.tile.RadarFrame;
import rs.weather.radar.tile.TileOverlayController;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherSky;
import yo.radar.view.WeatherCell;
import yo.radar.view.WeatherCellsBar;
import yo.widget.WidgetIconSets;

public final class WeatherCellsController {
    public TileOverlayController overlayController;
    private boolean disposed;
    /**
     * The running load, or null; set by loadWeather and cleared by cancelLoad and
     * handleLoadFinished.
     */
    private CompositeTask loadTask;
    /**
     * When true, calcBarWidth also subtracts the action button and its margin, and calcCellSize
     * may add a gap between cells.
     */
    private boolean useLeftMargin;
    /**
     * Starts false and is set to true after a finished load has produced and applied cells.
     */
    private ValueSignal<Boolean> readySignal = new ValueSignal<>(false);
    /**
     * Replaced as a whole list by prepareData and passed to the bar by applyCells.
     */
    private ArrayList<WeatherCell> cells = new ArrayList<>();
    public Location location;
    public WeatherCellsBar weatherCellsBar;
    private final Context context;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();

    /**
     * A cell's width and the gap added beside it; getTotalWidth is the space one cell takes along
     * the bar.
     */
    private static final class CellSize {
        private final float cellWidth;
        private final float horizontalPadding;

        public CellSize(float cellWidth, float horizontalPadding) {
            this.cellWidth = cellWidth;
            this.horizontalPadding = horizontalPadding;
        }

        public final float getHorizontalPadding() {
            return this.horizontalPadding;
        }

        public final float getTotalWidth() {
            return this.cellWidth + this.horizontalPadding;
        }
    }

    public WeatherCellsController() {
        this.context = RsSystemContext.geti().getContext();
    }

    /**
     * Finish listeners are removed before cancelling, so a cancelled load cannot reach
     * handleLoadFinished.
     */
    private final void cancelLoad() {
        CompositeTask task = this.loadTask;
        if (task != null) {
            task.onFinishSignal.removeAll();
            task.cancel();
            this.loadTask = null;
        }
    }

    /**
     * Returns the interval whose precipitation mode has the highest Cwf priority, or null for an
     * empty list. Only a strictly higher priority replaces the current pick, so on ties the
     * earliest interval wins. Example: priorities 1, 3, 3 select the second interval. A null
     * element throws.
     */
    private final WeatherInterval pickWorstInterval(List<WeatherInterval> list) {
        WeatherInterval worstInterval = null;
        if (!list.isEmpty()) {
            worstInterval = list.get(0);
        }
        if (list.isEmpty()) {
            return worstInterval;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            WeatherInterval item = list.get(i);
            if (item == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (Cwf.getPrecipPriority(item.getWeather().sky.precipitation.mode) > Cwf.getPrecipPriority(worstInterval.getWeather().sky.precipitation.mode)) {
                worstInterval = item;
            }
        }
        return worstInterval;
    }

    private final void prepareData() {
        List<RadarFrame> timeMoments = this.overlayController.getTimeMoments();
        long currentTimeMillis = System.currentTimeMillis();
        // cellWidth below is a fraction of the whole timeline, not pixels: 10 cells give 0.1 each,
        // so cell 3 covers 0.3 to 0.4.
        int cellCount = calcCellCount();
        ArrayList<WeatherCell> newCells = new ArrayList<>(cellCount);
        float cellWidth = 1.0f / ((float) cellCount);
        // Finds the first frame flagged as now; if there is none, the method throws at its end.
        Iterator<RadarFrame> it = timeMoments.iterator();
        RadarFrame nowFrame;
        while (true) {
            if (!it.hasNext()) {
                nowFrame = null;
                break;
            }
            nowFrame = it.next();
            if (nowFrame.isNow) {
                break;
            }
        }
        if (nowFrame != null) {
            LocationWeather locationWeather = this.location.weather;
            CurrentWeather currentWeather = locationWeather.current;
            ForecastWeather forecastWeather = locationWeather.forecast;
            List<TimeRange> timeRanges = buildTimeRanges(timeMoments);
            String tag = "YoRadar WeatherCellsController";
            StringBuilder sb = new StringBuilder();
            sb.append("prepareWeatherCellsData: ");
            sb.append("cellCount=" + cellCount + ", iconWidth=" + cellWidth + ", timeRanges=" + timeRanges.size());
            Logger.logInfo(tag, sb.toString());
            for (int i = 0; i < cellCount; i++) {
                float cellStart = ((float) i) * cellWidth;
                float cellEnd = cellStart + cellWidth;
                // Float arithmetic can leave the last cell ending just short of 1.0, where it
                // might not reach the final range. The end is pinned to 1.0 so the last cell ends
                // on the last frame.
                if (i == cellCount - 1 && cellEnd != 1.0f) {
                    Logger.logInfo(tag, "prepareWeatherCellsData: setting cellEnd to 1.0 instead of " + cellEnd);
                    cellEnd = 1.0f;
                }
                // Null means no range touches this cell, which throws below.
                TimeRangeIndex rangeIndex = collectRanges(cellStart, cellEnd, timeRanges);
                if (rangeIndex != null) {
                    // When endTime is -1, the method stops without replacing cells, or throws when
                    // strict asserts are on.
                    long startTime = rangeIndex.timeAt(cellStart);
                    long endTime = rangeIndex.timeAt(cellEnd);
                    if (endTime == -1) {
                        if (BuildFlags.strictAsserts) {
                            throw new IllegalStateException("Range sequences does NOT contain value");
                        }
                        return;
                    }
                    long nowTimestamp = nowFrame.getTimestamp();
                    // The now cell is the one whose half-open span, from startTime inclusive to
                    // endTime exclusive, contains the now frame's timestamp.
                    boolean isNowCell = startTime <= nowTimestamp && endTime > nowTimestamp;
                    // A null list throws. An empty list gives a cell with no icon set, because
                    // pickWorstInterval returns null.
                    List<WeatherInterval> forecastIntervals = forecastWeather.findForecastIntervals(startTime, endTime);
                    if (forecastIntervals != null) {
                        WeatherInterval worstInterval = pickWorstInterval(forecastIntervals);
                        WeatherCell weatherCell = new WeatherCell();
                        if (worstInterval != null) {
                            weatherCell.iconResId = pickIconRes(worstInterval.getWeather());
                        }
                        weatherCell.selected = isNowCell;
                        if (isNowCell) {
                            // For the now cell, the current-weather icon replaces the forecast
                            // icon when current weather is present and has a mode. It must also be
                            // at least as severe as the forecast's mode, or the forecast must have
                            // no mode.
                            MomentWeather momentWeather = currentWeather.weather;
                            boolean useCurrent = momentWeather.have;
                            if (useCurrent) {
                                String currentMode = momentWeather.sky.precipitation.mode;
                                boolean hasCurrentMode = currentMode != null;
                                MomentWeather intervalWeather;
                                WeatherSky sky;
                                Precipitation precipitation;
                                String forecastMode;
                                // Walks the forecast's weather, sky and precipitation with null
                                // checks, so a missing part yields a null mode instead of
                                // throwing.
                                if (worstInterval != null && (intervalWeather = worstInterval.getWeather()) != null
                                        && (sky = intervalWeather.sky) != null && (precipitation = sky.precipitation) != null) {
                                    forecastMode = precipitation.mode;
                                } else {
                                    forecastMode = null;
                                }
                                boolean hasForecastMode = forecastMode != null;
                                if (hasCurrentMode && !hasForecastMode) {
                                    useCurrent = true;
                                } else if (hasCurrentMode) {
                                    useCurrent = Cwf.getPrecipPriority(forecastMode) <= Cwf.getPrecipPriority(currentMode);
                                } else {
                                    useCurrent = false;
                                }
                                // Missing modes are reported to Crashlytics as non-fatal
                                // exceptions; the cell is still built.
                                if (!hasCurrentMode) {
                                    com.crashlytics.android.Crashlytics.setString("currentWeather", currentWeather.toString());
                                    com.crashlytics.android.Crashlytics.logException(new IllegalStateException("Current precip mode is null"));
                                }
                                if (worstInterval != null && !hasForecastMode) {
                                    com.crashlytics.android.Crashlytics.setString("forecastInterval", worstInterval.toString());
                                    com.crashlytics.android.Crashlytics.logException(new IllegalStateException("Forecast precip mode is null"));
                                }
                            }
                            if (useCurrent) {
                                weatherCell.iconResId = pickIconRes(momentWeather);
                            }
                        }
                        newCells.add(weatherCell);
                    } else {
                        throw new IllegalStateException("Required value was null.");
                    }
                } else {
                    throw new IllegalStateException("Required value was null.");
                }
            }
            if (BuildFlags.debug) {
                Iterator<WeatherCell> cellIterator = newCells.iterator();
                WeatherCell nonEmptyCell;
                while (true) {
                    if (!cellIterator.hasNext()) {
                        nonEmptyCell = null;
                        break;
                    }
                    nonEmptyCell = cellIterator.next();
                    if (!nonEmptyCell.isEmpty()) {
                        break;
                    }
                }
                boolean nonEmpty = nonEmptyCell != null;
                Log.log("YoRadar WeatherCellsController", "prepareWeatherCellsData: nonEmpty=" + nonEmpty);
            }
            // cells is replaced only after every cell is built, so an exception or early return
            // leaves the previous list in place.
            this.cells = newCells;
            Log.log("YoRadar WeatherCellsController", "prepareWeatherCellsData: finished in " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
            return;
        }
        throw new IllegalStateException("Required value was null.");
    }

    /**
     * Gathers every range for which from or to lies inside its inclusive bounds, or returns null
     * when none does. A cell inside one range gets that range alone. A cell crossing a frame
     * boundary gets both neighbours, so each of its edges resolves in its own range.
     */
    private final TimeRangeIndex collectRanges(float from, float to, List<? extends TimeRange> list) {
        TimeRangeIndex timeRangeIndex = null;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            TimeRange timeRange = list.get(i);
            if (timeRange.overlaps(from, to)) {
                if (timeRangeIndex == null) {
                    timeRangeIndex = new TimeRangeIndex();
                }
                timeRangeIndex.add(timeRange);
            }
        }
        return timeRangeIndex;
    }

    /**
     * Turns n frames into n - 1 consecutive ranges on the 0..1 timeline, each of width 1/(n - 1)
     * and each linking a frame to the next. With 4 frames the step is 1/3, giving [0, 1/3], [1/3,
     * 2/3] and [2/3, 1]. Fewer than two frames give an empty list. Neighbouring ranges share a
     * boundary and its frame, so a boundary position gets the same timestamp from either side.
     */
    private final List<TimeRange> buildTimeRanges(List<RadarFrame> list) {
        ArrayList<TimeRange> ranges = new ArrayList<>();
        float step = 1.0f / ((float) (list.size() - 1));
        int lastIndex = list.size() - 2;
        if (lastIndex >= 0) {
            int index = 0;
            while (true) {
                TimeRange timeRange = new TimeRange();
                timeRange.startPoint = list.get(index);
                timeRange.endPoint = list.get(index + 1);
                timeRange.start = ((float) index) * step;
                timeRange.end = timeRange.start + step;
                ranges.add(timeRange);
                if (index == lastIndex) {
                    break;
                }
                index++;
            }
        }
        return ranges;
    }

    /**
     * Bar width divided by the space one cell and its gap take, rounded to the nearest integer.
     */
    private final int calcCellCount() {
        CellSize cellSize = calcCellSize();
        return kotlin.math.MathKt.roundToInt(calcBarWidth() / cellSize.getTotalWidth());
    }

    /**
     * Usable bar width in pixels. It starts from the first screen dimension, minus the navigation
     * bar in landscape. With useLeftMargin it also loses the 48dp button and its margin. Finally
     * 9.5dp outer margin and 16dp inner padding come off each side.
     */
    private final float calcBarWidth() {
        Context context = RsSystemContext.geti().getContext();
        float width = (float) DisplayUtil.getScreenSize(context)[0];
        if (ScreenInfo.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
            width -= ScreenInfo.getNavigationBarWidth(context);
        }
        float buttonMargin = (float) context.getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float buttonWidth = DisplayUtil.dpToPx(context, 48.0f);
        float outerMargin = DisplayUtil.dpToPx(context, 9.5f);
        float innerPadding = DisplayUtil.dpToPx(context, 16.0f);
        if (this.useLeftMargin) {
            width = (width - buttonMargin) - buttonWidth;
        }
        return width - (2.0f * (outerMargin + innerPadding));
    }

    /**
     * A cell is a tenth of the shorter screen side, less the same side margins. A gap is added
     * only with useLeftMargin, and only when more than ten cells fit in the bar.
     */
    private final CellSize calcCellSize() {
        float cellWidth = calcScreenWidth() / 10.0f;
        CellSize cellSize = new CellSize(cellWidth, 0.0f);
        if (!this.useLeftMargin) {
            return cellSize;
        }
        float barWidth = calcBarWidth();
        float cellsFitting = barWidth / cellWidth;
        if (cellsFitting <= 10.0f) {
            return cellSize;
        }
        // First try spreading the spare width over ten gaps, and accept that gap if it is at most
        // 30% of a cell.
        float padding = (barWidth - (cellWidth * 10.0f)) / 10.0f;
        if (padding / cellWidth <= 0.3f) {
            return new CellSize(cellWidth, padding);
        }
        // Otherwise use a 20% gap and share the leftover width over the rounded number of cells
        // that fit. Example: cell 100 and bar 1450 give a ten-gap padding of 45, which is too
        // large. The step is then 120, 1450 % 120 = 10 and round(12.08) = 12, so the gap is 20 +
        // 10/12 ≈ 20.83 and calcCellCount yields 12 cells.
        float minPadding = 0.2f * cellWidth;
        float totalWidth = cellWidth + minPadding;
        float remainder = barWidth % totalWidth;
        return new CellSize(cellWidth, minPadding + (remainder / kotlin.math.MathKt.roundToInt(barWidth / totalWidth)));
    }

    /**
     * Taking the shorter screen side keeps the cell width the same in both orientations.
     */
    private final float calcScreenWidth() {
        Context context = RsSystemContext.geti().getContext();
        int[] screenSize = DisplayUtil.getScreenSize(context);
        return ((float) Math.min(screenSize[0], screenSize[1])) - (2.0f * (DisplayUtil.dpToPx(context, 9.5f) + DisplayUtil.dpToPx(context, 16.0f)));
    }

    private final void applyCells() {
        this.weatherCellsBar.setWeatherCells(this.cells);
    }

    /**
     * The base id of the "shape" icon set plus the picker's daytime offset; one drawable in that
     * range is then swapped for another.
     */
    private final int pickIconRes(MomentWeather momentWeather) {
        int iconRes = WidgetIconSets.getIconBaseId("shape") + this.iconPicker.pickForDayTime(momentWeather, false);
        return iconRes == R.drawable.weather_icons_color_large_15 ? R.drawable.weather_icons_large_15 : iconRes;
    }

    /**
     * Cells are built even when the load failed, from whatever weather the location already holds;
     * when disposed is set, nothing is built.
     */
    private final void handleLoadFinished(CompositeTask task) {
        boolean isSuccess = task.isSuccess();
        this.loadTask = null;
        Logger.logInfo("YoRadar WeatherCellsController", "preparing data finished: success=%b", Boolean.valueOf(isSuccess));
        if (!this.disposed) {
            prepareData();
            applyCells();
            this.readySignal.setValue(true);
        }
    }

    public final ValueSignal<Boolean> getReadySignal() {
        return this.readySignal;
    }

    /**
     * Pins current weather to the nowcasting provider and the forecast to the regular one, then
     * applies the location and cancels any earlier load. Both requests then run in parallel inside
     * one CompositeTask, whose finish calls handleLoadFinished.
     */
    public final void loadWeather() {
        Logger.logInfo("YoRadar WeatherCellsController", "loadWeather: %s", new Object[]{this.location.getId()});
        LocationWeather locationWeather = this.location.weather;
        CurrentWeather currentWeather = locationWeather.current;
        ForecastWeather forecastWeather = locationWeather.forecast;
        currentWeather.setMainProviderId("foreca-nowcasting");
        forecastWeather.setMainProviderId("foreca");
        this.location.apply();
        // Cancelling first keeps an earlier load's completion from rebuilding the cells after this
        // one starts.
        cancelLoad();
        final CompositeTask compositeTask = new CompositeTask();
        WeatherRequest currentRequest = currentWeather.createRequest();
        compositeTask.add(new WeatherLoadTask(currentRequest), true, Task.PARALLEL);
        WeatherRequest forecastRequest = forecastWeather.createRequest();
        compositeTask.add(new WeatherLoadTask(forecastRequest), true, Task.PARALLEL);
        compositeTask.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                onFinish((Event) event);
            }

            public void onFinish(Event event) {
                handleLoadFinished(compositeTask);
            }
        });
        // Stored before start, so cancel() can reach the task while it runs.
        this.loadTask = compositeTask;
        compositeTask.start();
    }

    public final void setUseLeftMargin(boolean useLeftMargin) {
        this.useLeftMargin = useLeftMargin;
    }

    public final void cancel() {
        cancelLoad();
    }

    /**
     * Sizes are truncated to whole pixels. The bar passed in is updated, not the weatherCellsBar
     * field.
     */
    public final void applyLayout(WeatherCellsBar weatherCellsBar) {
        CellSize cellSize = calcCellSize();
        weatherCellsBar.setCellWidth((int) cellSize.getTotalWidth());
        weatherCellsBar.setCellHorizontalPadding((int) cellSize.getHorizontalPadding());
    }
}
