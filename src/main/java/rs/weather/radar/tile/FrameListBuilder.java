/*
 * Turns a layer's list of available timestamp strings into the RadarFrame sequence that an
 * animation steps through, and flags the frame at the layer's current index as isNow. The instance
 * method reads the whole capabilities document. For radar layers it joins the layer's own past
 * frames with forecast frames from the 15-minute precipitation layer. Precipitation layers go to
 * the static builder, which picks a per-layer strategy that uses only that layer's TimesData. Each
 * strategy walks backwards and forwards from the current index, filters by minute of the hour and
 * by gaps between frames, and stops at a fixed count. Past frames are inserted at the front and
 * later ones appended, so the output keeps the list's time order.
 */
package rs.weather.radar.tile;

import java.util.ArrayList;
import java.util.List;

import rs.lib.time.Time;
import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.foreca.model.ImageData;
import rs.weather.radar.foreca.model.TimesData;

public final class FrameListBuilder {
    /**
     * Holds no state; the static builder uses this shared instance to reach the private
     * strategies.
     */
    public static final FrameListBuilder instance = new FrameListBuilder();

    private FrameListBuilder() {
    }

    /**
     * Radar layers need the times of two layers, so they go to buildRadarFrames. The precipitation
     * layers need only their own TimesData and are handed to the static overload.
     */
    public final List<RadarFrame> buildFrames(RadarLayer radarLayer, CapabilitiesData capabilitiesData) {
        List<RadarFrame> result;
        switch (radarLayer) {
            case FORECA_JAPAN_RADAR:
            case FORECA_AUSTRALIA_RADAR:
            case FORECA_EU_RADAR:
            case FORECA_NA_RADAR:
                result = buildRadarFrames(radarLayer, capabilitiesData);
                break;
            case FORECA_PRECIP_FORECAST:
            case FORECA_PRECIP_FORECAST_15MIN: {
                ImageData data = capabilitiesData.getImageData(radarLayer.getCode());
                if (data == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                TimesData timesLayer = data.times;
                if (timesLayer == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                result = buildFrames(radarLayer, timesLayer);
                break;
            }
            // Any other layer yields null, not an empty list.
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Builds up to 21 frames in this order: the radar's current frame; up to 6 earlier frames at
     * :00 or :30 with zero seconds; hourly forecast frames from the 15-minute precipitation layer
     * while that layer's entries run without gaps over 15 minutes; then forecast frames at least 2
     * hours apart until the last one passes a day after now.
     */
    private final List<RadarFrame> buildRadarFrames(RadarLayer requestApi, CapabilitiesData data) {
        ArrayList<RadarFrame> result = new ArrayList<>();
        ImageData layer = data.getImageData(requestApi.getCode());
        if (layer == null) {
            throw new IllegalStateException("Required value was null.");
        }
        TimesData timesLayer = layer.times;
        if (timesLayer == null) {
            throw new IllegalStateException("Required value was null.");
        }
        List<String> timeArray = timesLayer.available;
        if (timeArray == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // current is an index into the available list; a value outside the list makes List.get
        // throw IndexOutOfBoundsException.
        String cal = timeArray.get(timesLayer.current);
        RadarFrame frame = new RadarFrame(Time.parseDateTime(cal));
        frame.api = requestApi;
        frame.isNow = true;
        result.add(frame);
        // added counts only the frames of the pass in progress, so each pass has its own cap (6
        // past frames, 12 per forecast pass) beneath the overall limit of 21.
        ArrayList<RadarFrame> added = new ArrayList<>();
        for (int i = timesLayer.current - 1; i >= 0 && result.size() < 21 && added.size() < 6; i--) {
            cal = timeArray.get(i);
            long time = Time.parseDateTime(cal);
            if ((Time.minuteOf(time) == 0 || Time.minuteOf(time) == 30) && Time.secondOf(time) == 0) {
                RadarFrame radarFrame = new RadarFrame(time);
                radarFrame.api = requestApi;
                result.add(0, radarFrame);
                added.add(radarFrame);
            }
        }
        // Forecast frames carry the 15-minute layer as their api, not the radar layer they were
        // requested for.
        RadarLayer minLayer = RadarLayer.FORECA_PRECIP_FORECAST_15MIN;
        ImageData imageData = data.getImageData(minLayer.getCode());
        if (imageData == null) {
            throw new IllegalStateException("Required value was null.");
        }
        TimesData timeLayerMin = imageData.times;
        if (timeLayerMin == null) {
            throw new IllegalStateException("Required value was null.");
        }
        List<String> timeArrayMin = timeLayerMin.available;
        if (timeArrayMin == null) {
            throw new IllegalStateException("Required value was null.");
        }
        added.clear();
        // index of the last entry handled by the 15-minute pass
        int j = timeLayerMin.current + 1;
        // Past frames were inserted at the front, so the last element is still the now frame, and
        // the first forecast entry must lie within 15 minutes of it.
        long lastTime = result.get(result.size() - 1).getTimestamp();
        for (int i = timeLayerMin.current + 1; i < timeArrayMin.size() && result.size() < 21 && added.size() < 12; i++) {
            cal = timeArrayMin.get(i);
            long time = Time.parseDateTime(cal);
            // The first gap of more than 15 minutes between consecutive entries ends this pass,
            // even if on-hour entries follow it.
            if (TimeInterval.Companion.fromMillis(time - lastTime).getMinutes() > 15L) {
                break;
            }
            if (Time.minuteOf(time) == 0) {
                RadarFrame radarFrame = new RadarFrame(time);
                radarFrame.api = minLayer;
                result.add(radarFrame);
                added.add(radarFrame);
            }
            lastTime = time;
            // j records the last index examined so the sparse pass resumes there; if this loop
            // never ran, j stays at current + 1.
            j = i;
        }
        added.clear();
        // The 24-hour span is checked before each step, so the frame that first crosses it is
        // still kept.
        while (j < timeArrayMin.size() && result.size() < 21 && added.size() < 12
                && TimeInterval.Companion.fromMillis(result.get(result.size() - 1).getTimestamp() - frame.getTimestamp()).getHours() <= 24) {
            cal = timeArrayMin.get(j);
            long time = Time.parseDateTime(cal);
            if (Time.minuteOf(time) == 0) {
                RadarFrame lastFrame = result.get(result.size() - 1);
                // The 2-hour test also skips the re-examined entry at j when the dense pass ended
                // on an hourly frame, because that entry equals the last frame. Example: last
                // frame 15:00, then entries 16:00 and 17:00: only 17:00 is added.
                if (TimeInterval.Companion.fromMillis(time - lastFrame.getTimestamp()).getHours() >= 2) {
                    RadarFrame radarFrame = new RadarFrame(time);
                    radarFrame.api = minLayer;
                    result.add(radarFrame);
                    added.add(radarFrame);
                }
            }
            j++;
        }
        return result;
    }

    /**
     * Chooses a strategy from the layer alone. Unlike the instance method, it sends radar layers
     * to builders that use only their own layer, and it falls back to buildDefaultFrames instead
     * of returning null.
     */
    public static final List<RadarFrame> buildFrames(RadarLayer radarLayer, TimesData timeLayer) {
        List<RadarFrame> result;
        switch (radarLayer) {
            case FORECA_PRECIP_FORECAST_15MIN:
                result = instance.buildPrecipFrames(radarLayer, timeLayer);
                break;
            case FORECA_EU_RADAR:
            case FORECA_NA_RADAR:
            case FORECA_AUSTRALIA_RADAR:
                result = instance.buildRegionalFrames(radarLayer, timeLayer);
                break;
            case FORECA_PRECIP_FORECAST:
                result = instance.buildDefaultFrames(radarLayer, timeLayer);
                break;
            case FORECA_JAPAN_RADAR:
                result = instance.buildJapanFrames(radarLayer, timeLayer);
                break;
            default:
                result = instance.buildDefaultFrames(radarLayer, timeLayer);
                break;
        }
        return result;
    }

    /**
     * Gives up to 17 frames: up to 6 past frames at :00 or :30 before now, up to 3 later ones each
     * at most 30 minutes after the previous frame, then up to 7 hourly ones for which TimeInterval
     * reports more than one hour since the last frame.
     */
    private final List<RadarFrame> buildRegionalFrames(RadarLayer requestApi, TimesData data) {
        ArrayList<RadarFrame> result = new ArrayList<>();
        List<String> timeArray = data.available;
        if (timeArray == null) {
            throw new IllegalStateException("Required value was null.");
        }
        int current = data.current;
        RadarFrame frame = new RadarFrame(Time.parseDateTime(timeArray.get(current)));
        frame.api = requestApi;
        frame.isNow = true;
        result.add(frame);
        int maxSize = 7;
        for (int i = current - 1; i >= 0 && result.size() < maxSize; i--) {
            long time = Time.parseDateTime(timeArray.get(i));
            boolean isTenMin = Time.minuteOf(time) == 0 || Time.minuteOf(time) == 30;
            if (isTenMin && Time.secondOf(time) == 0) {
                RadarFrame radarFrame = new RadarFrame(time);
                radarFrame.api = requestApi;
                result.add(0, radarFrame);
            }
        }
        maxSize = 10;
        int next = current + 1;
        for (int i = next; i < timeArray.size() && result.size() < maxSize; i++) {
            long time = Time.parseDateTime(timeArray.get(i));
            boolean isTenMin = Time.minuteOf(time) == 0 || Time.minuteOf(time) == 30;
            // The gap is measured to the last frame kept, not to the previous entry. The loop does
            // not break, so in an ascending list every entry after the first gap over 30 minutes
            // is skipped too.
            if (TimeInterval.Companion.fromMillis(time - result.get(result.size() - 1).getTimestamp()).getMinutes() <= 30L && isTenMin && Time.secondOf(time) == 0) {
                RadarFrame radarFrame = new RadarFrame(time);
                radarFrame.api = requestApi;
                result.add(radarFrame);
            }
        }
        maxSize += 7;
        // The hourly pass starts at index current + 4 wherever the 30-minute pass stopped, and it
        // tests its gap against the last frame kept.
        next += 3;
        for (; next < timeArray.size() && result.size() < maxSize; next++) {
            long time = Time.parseDateTime(timeArray.get(next));
            boolean isHourly = Time.minuteOf(time) == 0;
            boolean isLastHourly = TimeInterval.Companion.fromMillis(time - result.get(result.size() - 1).getTimestamp()).getHours() > 1L;
            if (isHourly && isLastHourly && Time.secondOf(time) == 0) {
                RadarFrame radarFrame = new RadarFrame(time);
                radarFrame.api = requestApi;
                result.add(radarFrame);
            }
        }
        return result;
    }

    /**
     * Runs the same first two phases as buildRegionalFrames with no hourly tail: up to 6 past
     * frames, the now frame and 3 later ones, 10 in total.
     */
    private final List<RadarFrame> buildJapanFrames(RadarLayer requestApi, TimesData data) {
        ArrayList<RadarFrame> result = new ArrayList<>();
        List<String> timeArray = data.available;
        if (timeArray == null) {
            throw new IllegalStateException("Required value was null.");
        }
        int current = data.current;
        RadarFrame frame = new RadarFrame(Time.parseDateTime(timeArray.get(current)));
        frame.api = requestApi;
        frame.isNow = true;
        result.add(frame);
        for (int j = current - 1; j >= 0 && result.size() < 7; j--) {
            long time = Time.parseDateTime(timeArray.get(j));
            boolean isTenMin = Time.minuteOf(time) == 0 || Time.minuteOf(time) == 30;
            if (isTenMin && Time.secondOf(time) == 0) {
                RadarFrame radarFrame = new RadarFrame(time);
                radarFrame.api = requestApi;
                result.add(0, radarFrame);
            }
        }
        for (int i = current + 1; i < timeArray.size() && result.size() < 10; i++) {
            long time = Time.parseDateTime(timeArray.get(i));
            boolean isTenMin = Time.minuteOf(time) == 0 || Time.minuteOf(time) == 30;
            if (TimeInterval.Companion.fromMillis(time - result.get(result.size() - 1).getTimestamp()).getMinutes() <= 30L && isTenMin && Time.secondOf(time) == 0) {
                RadarFrame radarFrame = new RadarFrame(time);
                radarFrame.api = requestApi;
                result.add(radarFrame);
            }
        }
        return result;
    }

    /**
     * Takes an unfiltered, contiguous slice around current, clamped to the list end: 2 before and
     * 4 after for precipitation layers, 6 before and 6 after for radar layers. Example: current 10
     * in a 12-entry list with offset 4 gives indices 8 to 11, which is four frames.
     */
    private final List<RadarFrame> buildDefaultFrames(RadarLayer requestApi, TimesData data) {
        List<RadarFrame> result = new ArrayList<>();
        int timeIndex = data.current;
        int startIndex = Math.max(timeIndex - 2, 0);
        int offset;
        if (requestApi != RadarLayer.FORECA_EU_RADAR && requestApi != RadarLayer.FORECA_NA_RADAR && requestApi != RadarLayer.FORECA_AUSTRALIA_RADAR && requestApi != RadarLayer.FORECA_JAPAN_RADAR) {
            offset = 4;
        } else {
            startIndex = Math.max(timeIndex - 6, 0);
            offset = 6;
        }
        if (startIndex == timeIndex && timeIndex > 0) {
            startIndex = timeIndex - 1;
        }
        List<String> timeArray = data.available;
        if (timeArray == null) {
            throw new IllegalStateException("Required value was null.");
        }
        int lastI = timeIndex + offset;
        int endIndex = Math.min(lastI, timeArray.size() - 1);
        if (startIndex < 0) {
            // halve the offset until the range starts inside the list
            for (; startIndex < 0; startIndex = timeIndex - offset) {
                offset >>= 1;
            }
            endIndex = Math.min(lastI + (timeIndex - startIndex), timeArray.size() - 1);
        }
        for (int i = startIndex; i <= endIndex; i++) {
            // Only this builder appends a Z to each string before parsing it.
            long time = Time.parseDateTime(timeArray.get(i) + "Z");
            RadarFrame frame = new RadarFrame(time);
            frame.api = requestApi;
            if (i == timeIndex) {
                frame.isNow = true;
            }
            result.add(frame);
        }
        return result;
    }

    /**
     * Gives up to 17 frames: the now frame, up to 12 following on-hour entries, then up to 4 more
     * at 3-hour steps.
     */
    private final List<RadarFrame> buildPrecipFrames(RadarLayer requestApi, TimesData data) {
        ArrayList<RadarFrame> result = new ArrayList<>();
        List<String> timeArray = data.available;
        if (timeArray == null) {
            throw new IllegalStateException("Required value was null.");
        }
        int i = data.current;
        long prevTime = Time.parseDateTime(timeArray.get(i));
        RadarFrame currentFrame = new RadarFrame(prevTime);
        currentFrame.api = requestApi;
        currentFrame.isNow = true;
        result.add(currentFrame);
        for (int j = i; j >= 0 && result.size() < 1; j--) {
            long time = Time.parseDateTime(timeArray.get(j));
            if (time < currentFrame.getTimestamp() && Time.minuteOf(time) == 0 && Time.secondOf(time) == 0) {
                RadarFrame radarFrame = new RadarFrame(time);
                radarFrame.api = requestApi;
                result.add(0, radarFrame);
            }
        }
        // lastTime moves with every entry, not just the kept ones, so the one-hour test compares
        // neighbouring entries. An entry after a longer gap is skipped, but the next on-hour entry
        // can still be kept.
        long lastTime = currentFrame.getTimestamp();
        // lastIndex stays at current when no hourly frame is added, so the 3-hour pass then
        // measures from the now frame.
        int lastIndex = i;
        int j = i;
        while (j < timeArray.size() && result.size() < 13) {
            long time = Time.parseDateTime(timeArray.get(j));
            if (time > currentFrame.getTimestamp() && TimeInterval.Companion.fromMillis(time - lastTime).getHours() <= 1L && Time.minuteOf(time) == 0 && Time.secondOf(time) == 0) {
                RadarFrame radarFrame = new RadarFrame(time);
                radarFrame.api = requestApi;
                result.add(radarFrame);
                lastIndex = j;
            }
            j++;
            lastTime = time;
        }
        RadarFrame lastFrame = result.get(result.size() - 1);
        long blockTs = lastFrame.getTimestamp();
        // blockTs is the time the 3-hour spacing is measured from; prevHourly is the latest
        // on-hour entry seen and is used when the list jumps past the 3-hour mark.
        long prevHourly = blockTs;
        // after the hourly frames, continue in 3-hour steps
        for (int k = lastIndex; k < timeArray.size() && result.size() < 17; k++) {
            long time = Time.parseDateTime(timeArray.get(k));
            if (Time.minuteOf(time) != 0) {
                continue;
            }
            long delta = time - blockTs;
            if (TimeInterval.Companion.fromMillis(delta).getHours() == 3L) {
                RadarFrame radarFrame = new RadarFrame(time);
                radarFrame.api = requestApi;
                result.add(radarFrame);
                blockTs = time;
            } else if (TimeInterval.Companion.fromMillis(delta).getHours() > 3) {
                RadarFrame radarFrame;
                if (prevHourly != blockTs) {
                    radarFrame = new RadarFrame(prevHourly);
                    radarFrame.api = requestApi;
                    result.add(radarFrame);
                }
                // The size is checked again because the extra prevHourly frame may have reached
                // the cap of 17.
                if (result.size() < 17) {
                    radarFrame = new RadarFrame(time);
                    radarFrame.api = requestApi;
                    result.add(radarFrame);
                }
                blockTs = time;
            }
            prevHourly = time;
        }
        return result;
    }
}
