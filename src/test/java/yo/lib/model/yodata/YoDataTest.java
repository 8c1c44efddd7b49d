/*
 * Checks the yodata value types. reflectJson reads either a value or an error from a JSON object,
 * and toJson writes the value back. The kotlinx serializers of YoNumber and YoDataEntity
 * round-trip value, source and error through plain Json.
 */
package yo.lib.model.yodata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import kotlinx.serialization.json.Json;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.Time;

@RunWith(RobolectricTestRunner.class)
public class YoDataTest {
    @Test
    public void theTypesReadAndWriteTheirJson() throws Exception {
        YoNumber number = new YoNumber();
        number.reflectJson(new JSONObject("{value: '12.5'}"));
        // The string '12.5' is read as a number and written back as one.
        assertEquals(12.5f, number.getValue(), 0);
        assertEquals(12.5, number.toJson().getDouble("value"), 0);
        number.reflectJson(new JSONObject("{error: 'notProvided'}"));
        // An error in place of a value marks the number as not provided.
        assertFalse(number.isProvided());

        YoDate date = new YoDate();
        date.reflectJson(new JSONObject("{value: '2024-05-01T12:30:00'}"));
        assertEquals(Time.makeTime(2024, 5, 1, 12, 30, 0), date.value);
        assertEquals("2024-05-01T12:30:00", date.toJson().getString("value"));

        YoInt index = new YoInt();
        index.reflectJson(new JSONObject("{value: '7'}"));
        assertEquals(7, index.toJson().getInt("value"));
        YoString text = new YoString();
        text.reflectJson(new JSONObject("{value: 'Fog'}"));
        assertEquals("Fog", text.toJson().getString("value"));
        // The second constructor argument becomes the key and the first its value, as the expected
        // JSON shows.
        assertEquals("{\"id\":\"metar\"}", new YoValue("metar", "id").toJson().toString());
    }

    @Test
    public void numbersAndEntitiesRoundTripThroughTheirSerializers() {
        Json json = Json.Companion.getPlain();
        YoNumber number = new YoNumber();
        number.setValue(3.5f);
        number.source = "metar";
        YoNumber number2 = json.parse(YoNumber.serializer.INSTANCE, json.stringify(YoNumber.serializer.INSTANCE, number));
        assertEquals(3.5f, number2.getValue(), 0);
        assertEquals("metar", number2.source);
        // A number that has a value carries no error after the round trip.
        assertNull(number2.error);

        YoDataEntity entity = json.parse(YoDataEntity.Companion.serializer(), json.stringify(YoDataEntity.Companion.serializer(), new YoDataEntity()));
        // A fresh entity carries the error notProvided and no source, and keeps both through the
        // round trip.
        assertEquals("notProvided", entity.error);
        assertNull(entity.source);
    }
}
