/*
 * Checks JsonUtil's reading and writing of org.json objects by key or by slash-separated path.
 * Writes create missing parent objects. Reads give null, NaN or the given default for missing,
 * null or wrong-typed values. Writing null or NaN removes the key, and a null object is accepted
 * by getters and setters. Child objects and arrays appear only when a call asks for them.
 */
package rs.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {
    @Test
    public void valuesAreWrittenAndReadByNameAndPath() throws Exception {
        JSONObject json = new JSONObject();
        // Creates the weather and updateTime objects as needed; the last segment is the key.
        JsonUtil.setString(json, "weather/updateTime/value", "2024-05-01T10:00:00");
        JsonUtil.setInt(json, "v", 3);
        JsonUtil.putDouble(json, "sky/precipitation/rate", 0.5);
        JsonUtil.setBoolean(json, "have", true);

        // A path to an object returns that nested object itself.
        assertEquals("{\"value\":\"2024-05-01T10:00:00\"}", JsonUtil.getObject(json, "weather/updateTime").toString());
        assertEquals("2024-05-01T10:00:00", JsonUtil.getString(JsonUtil.getObject(json, "weather/updateTime"), "value"));
        assertEquals(0.5f, JsonUtil.getFloat(json, "sky/precipitation/rate"), 0);
        assertEquals(3, JsonUtil.getInt(json, "v"));
        // Numbers and booleans read as text.
        assertEquals("3", JsonUtil.getString(json, "v"));
        // readHave gives the boxed value of "have", and the next test shows null when it is
        // absent.
        assertEquals(Boolean.TRUE, JsonUtil.readHave(json));
    }

    @Test
    public void missingAndNullValuesGiveDefaults() throws Exception {
        // a is a JSON null, n numeric text, f non-numeric text, and b boolean text.
        JSONObject json = new JSONObject("{\"a\":null,\"n\":\"12\",\"f\":\"x\",\"b\":\"true\"}");
        // A JSON null reads as Java null, not the text "null".
        assertNull(JsonUtil.getString(json, "a"));
        assertNull(JsonUtil.getString(json, "missing/a"));
        assertEquals("d", JsonUtil.getAttribute(json, "a", "d"));
        // An int default makes getAttribute parse the text "12".
        assertEquals(12, JsonUtil.getAttribute(json, "n", 0));
        assertEquals(7, JsonUtil.getInt(json, "f", 7));
        // Unparseable text gives the int default, or NaN from getFloat with no default.
        assertTrue(Float.isNaN(JsonUtil.getFloat(json, "f")));
        assertEquals(1.5f, JsonUtil.getFloat(json, "missing", 1.5f), 0);
        assertTrue(JsonUtil.getBoolean(json, "b", false));
        assertTrue(JsonUtil.readBoolean(json, "n", true));
        assertNull(JsonUtil.readHave(json));
        // A string value gives null here rather than an exception.
        assertNull(JsonUtil.getJson(json, "n"));
        try {
            // Unlike getFloat, getInt with no default throws for a missing key.
            JsonUtil.getInt(json, "missing");
            fail();
        } catch (NumberFormatException expected) {
        }

        // With a null object, getters give null or the default, the setter throws nothing, and
        // toJsonString gives "null".
        assertNull(JsonUtil.getString(null, "a"));
        assertNull(JsonUtil.getObject(null, "a", true));
        assertEquals(5, JsonUtil.getInt(null, "a", 5));
        JsonUtil.setString(null, "a", "b");
        assertEquals("null", JsonUtil.toJsonString(null));
    }

    @Test
    public void nullAndNaNRemoveTheKey() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"x\",\"d\":1.5,\"server\":{\"landscapes\":{\"l\":[]}}}");
        JsonUtil.setString(json, "s", null);
        JsonUtil.setDouble(json, "d", Double.NaN);
        JsonUtil.putString(JsonUtil.optObject(json, "server"), "landscapes", null);
        JsonUtil.setJson(json, "gone/child", null);

        // s goes because of null, d because of NaN, and landscapes because of putString null. The
        // null setJson on a missing path creates nothing, leaving server empty.
        assertEquals("{\"server\":{}}", json.toString());
    }

    @Test
    public void childrenAreCreatedOnlyWhenAsked() throws Exception {
        JSONObject json = new JSONObject("{\"l\":{\"id\":\"a\"},\"s\":\"x\"}");
        // With false, a missing child is not created.
        assertNull(JsonUtil.getJsonObject(json, "station", false));
        assertFalse(json.has("station"));

        // ensureJson creates the child and stores it, so getJson returns the same instance.
        JSONObject station = JsonUtil.ensureJson(json, "station");
        assertSame(station, JsonUtil.getJson(json, "station"));
        JSONArray array = JsonUtil.getJsonArrayOrCreate(json, "views", true);
        assertSame(array, JsonUtil.getJsonArray(json, "views"));

        // A single object becomes a one-element array, and null an empty one.
        assertEquals(1, JsonUtil.toJsonArray(JsonUtil.getAnyValue(json, "l")).length());
        assertEquals(0, JsonUtil.toJsonArray(null).length());
        assertEquals("x", JsonUtil.getAnyValue(json, "s"));
    }
}
