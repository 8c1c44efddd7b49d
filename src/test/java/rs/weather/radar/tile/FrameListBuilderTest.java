/*
 * Builds radar timeline frames, either from the capabilities that RadarRoute serves for 12:07 or
 * from hand-made TimesData, and compares them as short labels. Each label gives the day, the time,
 * a "now" mark and the frame's api code, so a test can check the spacing of past and forecast
 * frames, where "now" falls and which api serves each frame. The last test checks that sparse
 * forecast times are not filled in and that the list stops at 17.
 */
package rs.weather.radar.tile;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.foreca.model.TimesData;
import stub.server.RadarRoute;

/**
 * The frames of the radar timeline, from the radar server's capabilities at 12:07.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameListBuilderTest {
    private static List<String> frames(RadarLayer layer) throws Exception {
        String json = RadarRoute.capabilities(Instant.parse("2024-05-01T12:07:00Z")).toString();
        // The capabilities are turned into JSON text and read back with the non-strict parser into
        // CapabilitiesData.
        CapabilitiesData capabilities = Json.Companion.getNonstrict().parse(CapabilitiesData.Companion.serializer(), json);
        return labels(FrameListBuilder.instance.buildFrames(layer, capabilities));
    }

    private static List<String> labels(List<RadarFrame> built) {
        List<String> frames = new ArrayList<>();
        for (RadarFrame frame : built) {
            // With labels of the form yyyy-MM-ddTHH:mm:ss, cutting the first 8 characters keeps
            // the day and time, for example "01 09:00:00"; "now" and the api code follow.
            frames.add(frame.getLabel().substring(8).replace("T", " ") + (frame.isNow ? " now" : "") + " " + frame.api.getCode());
        }
        return frames;
    }

    @Test
    public void aRadarLayerGivesItsHalfHoursThenHourlyAndTwoHourlyForecastFrames() throws Exception {
        // Radar layer: six past half-hourly frames from 09:00 with code 10, then the 12:00 frame
        // marked now, the latest before 12:07. After it come hourly forecast frames with code 22
        // up to 00:00 on the 2nd, then two-hourly frames.
        assertEquals(List.of("01 09:00:00 10", "01 09:30:00 10", "01 10:00:00 10", "01 10:30:00 10", "01 11:00:00 10", "01 11:30:00 10",
                "01 12:00:00 now 10",
                "01 13:00:00 22", "01 14:00:00 22", "01 15:00:00 22", "01 16:00:00 22", "01 17:00:00 22", "01 18:00:00 22",
                "01 19:00:00 22", "01 20:00:00 22", "01 21:00:00 22", "01 22:00:00 22", "01 23:00:00 22", "02 00:00:00 22",
                "02 02:00:00 22", "02 04:00:00 22"), frames(RadarLayer.FORECA_NA_RADAR));
    }

    @Test
    public void theForecastLayerGivesNowThenHourlyThenThreeHourlyFrames() throws Exception {
        // Forecast layer: now at 12:00, hourly frames up to midnight, then three-hourly frames, 17
        // in all.
        assertEquals(List.of("01 12:00:00 now 22",
                "01 13:00:00 22", "01 14:00:00 22", "01 15:00:00 22", "01 16:00:00 22", "01 17:00:00 22", "01 18:00:00 22",
                "01 19:00:00 22", "01 20:00:00 22", "01 21:00:00 22", "01 22:00:00 22", "01 23:00:00 22", "02 00:00:00 22",
                "02 03:00:00 22", "02 06:00:00 22", "02 09:00:00 22", "02 12:00:00 22"), frames(RadarLayer.FORECA_PRECIP_FORECAST_15MIN));
    }

    @Test
    public void forecastTimesThatWidenToSixHoursGiveEachTimeOnceAndNoMoreThan17Frames() {
        TimesData times = new TimesData();
        times.available = new ArrayList<>();
        times.current = 0;
        // Hourly times from 12:00 to 24:00, that is 00:00 on the 2nd, then four times six hours
        // apart: 17 times in all.
        for (int hour = 12; hour <= 24; hour++) {
            times.available.add(Instant.parse("2024-05-01T00:00:00Z").plusSeconds(hour * 3600L).toString());
        }
        times.available.addAll(List.of("2024-05-02T03:00:00Z", "2024-05-02T09:00:00Z", "2024-05-02T15:00:00Z", "2024-05-02T21:00:00Z"));
        // Each six-hourly time appears once with nothing filled in between, and with current set
        // to 0 the first time, 12:00, is marked now.
        assertEquals(List.of("01 12:00:00 now 22",
                "01 13:00:00 22", "01 14:00:00 22", "01 15:00:00 22", "01 16:00:00 22", "01 17:00:00 22", "01 18:00:00 22",
                "01 19:00:00 22", "01 20:00:00 22", "01 21:00:00 22", "01 22:00:00 22", "01 23:00:00 22", "02 00:00:00 22",
                "02 03:00:00 22", "02 09:00:00 22", "02 15:00:00 22", "02 21:00:00 22"),
                labels(FrameListBuilder.buildFrames(RadarLayer.FORECA_PRECIP_FORECAST_15MIN, times)));
    }
}
