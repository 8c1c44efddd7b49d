package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.GeneralUtil;

/**
 * Reads and writes JSON values by key. A key may be a path: "weather/updateTime" names the
 * "updateTime" value inside the "weather" object. A null object reads as the default and takes no
 * writes. Absent values and JSON null read as null (or the default). A null value written removes
 * the key, and so does a number that JSON cannot hold (NaN, infinity). Several names do the same
 * thing; each is listed with the one it stands for.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    // Reading text and numbers

    /**
     * The value as text: numbers and booleans come back as their text, objects as JSON.
     */
    public static String getString(JSONObject json, String key) {
        Object value = getAnyValue(json, key);
        return value == null ? null : value.toString();
    }

    public static String getAttribute(JSONObject json, String key) { return getString(json, key); }
    public static String optString(JSONObject json, String key) { return getString(json, key); }
    public static String readString(JSONObject json, String key) { return getString(json, key); }

    public static String getAttribute(JSONObject json, String key, String defaultValue) {
        String value = getString(json, key);
        return value == null ? defaultValue : value;
    }

    public static int getAttribute(JSONObject json, String key, int defaultValue) { return getInt(json, key, defaultValue); }

    /**
     * NaN when the value is absent or is not a number or a numeric text.
     */
    public static float getFloat(JSONObject json, String key) {
        Object value = getAnyValue(json, key);
        if (value instanceof Number) return ((Number) value).floatValue();
        return GeneralUtil.parseFloatOrNaN(value == null ? null : value.toString());
    }

    public static float readFloat(JSONObject json, String key) { return getFloat(json, key); }

    public static float getFloat(JSONObject json, String key, float defaultValue) {
        float value = getFloat(json, key);
        return Float.isNaN(value) ? defaultValue : value;
    }

    /**
     * Throws NumberFormatException when the value is absent or is not an integer or its text.
     */
    public static int getInt(JSONObject json, String key) {
        Object value = getAnyValue(json, key);
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.parseInt(value == null ? null : value.toString());
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        try {
            return getInt(json, key);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A boolean or the text "true" or "false" (any case). Anything else gives the default.
     */
    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        Boolean value = toBoolean(getAnyValue(json, key));
        return value == null ? defaultValue : value;
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) { return getBoolean(json, key, defaultValue); }
    public static boolean readBoolean(JSONObject json, String key, boolean defaultValue) { return getBoolean(json, key, defaultValue); }

    /**
     * The "have" flag of a weather payload, or null when the payload does not give it.
     */
    public static Boolean readHave(JSONObject json) {
        return toBoolean(getAnyValue(json, "have"));
    }

    /**
     * The value as it is stored: text, number, boolean, JSONObject or JSONArray. JSON null gives
     * null.
     */
    public static Object getAnyValue(JSONObject json, String key) {
        JSONObject parent = parentOf(json, key, false);
        if (parent == null) return null;
        Object value = parent.opt(nameOf(key));
        return value == JSONObject.NULL ? null : value;
    }

    // Child objects and arrays

    /**
     * The child object, or null when there is none. With create, a missing child (or a value
     * that is not an object) is replaced with a new empty object, which is returned.
     */
    public static JSONObject getObject(JSONObject json, String key, boolean create) {
        JSONObject parent = parentOf(json, key, create);
        if (parent == null) return null;
        Object value = parent.opt(nameOf(key));
        if (value instanceof JSONObject) return (JSONObject) value;
        if (!create) return null;
        JSONObject child = new JSONObject();
        put(parent, nameOf(key), child);
        return child;
    }

    public static JSONObject getObject(JSONObject json, String key) { return getObject(json, key, false); }
    public static JSONObject getJson(JSONObject json, String key) { return getObject(json, key, false); }
    public static JSONObject getJsonObject(JSONObject json, String key) { return getObject(json, key, false); }
    public static JSONObject readJsonObject(JSONObject json, String key) { return getObject(json, key, false); }
    public static JSONObject optObject(JSONObject json, String key) { return getObject(json, key, false); }
    public static JSONObject getJsonObject(JSONObject json, String key, boolean create) { return getObject(json, key, create); }
    public static JSONObject findJsonObject(JSONObject json, String key, boolean create) { return getObject(json, key, create); }
    public static JSONObject objectOf(JSONObject json, String key, boolean create) { return getObject(json, key, create); }
    public static JSONObject getOrCreateJsonObject(JSONObject json, String key, boolean create) { return getObject(json, key, create); }
    public static JSONObject getJsonOrCreate(JSONObject json, String key, boolean create) { return getObject(json, key, create); }
    public static JSONObject ensureJson(JSONObject json, String key) { return getObject(json, key, true); }
    public static JSONObject createObject(JSONObject json, String key) { return getObject(json, key, true); }

    /**
     * The child array, or null when there is none. With create, a missing child (or a value that
     * is not an array) is replaced with a new empty array, which is returned.
     */
    public static JSONArray getArray(JSONObject json, String key, boolean create) {
        JSONObject parent = parentOf(json, key, create);
        if (parent == null) return null;
        Object value = parent.opt(nameOf(key));
        if (value instanceof JSONArray) return (JSONArray) value;
        if (!create) return null;
        JSONArray array = new JSONArray();
        put(parent, nameOf(key), array);
        return array;
    }

    public static JSONArray getJsonArray(JSONObject json, String key) { return getArray(json, key, false); }
    public static JSONArray getJsonArrayOrCreate(JSONObject json, String key, boolean create) { return getArray(json, key, create); }

    /**
     * An array stays as it is, null gives an empty array, and any other value becomes an array
     * holding just that value.
     */
    public static JSONArray toJsonArray(Object value) {
        if (value instanceof JSONArray) return (JSONArray) value;
        JSONArray array = new JSONArray();
        if (value != null && value != JSONObject.NULL) array.put(value);
        return array;
    }

    // Text

    /**
     * Compact JSON text; "null" for a null object.
     */
    public static String toJsonString(JSONObject json) {
        return json == null ? "null" : json.toString();
    }

    /**
     * JSON text indented by two spaces; "null" for a null object.
     */
    public static String format(JSONObject json) {
        if (json == null) return "null";
        try {
            return json.toString(2);
        } catch (JSONException e) {
            return json.toString();
        }
    }

    // Writing

    /**
     * Stores value under key, making the objects of a path as needed. Null, and numbers that JSON
     * cannot hold, remove the key instead.
     */
    public static void put(JSONObject json, String key, Object value) {
        if (value instanceof Number && !Double.isFinite(((Number) value).doubleValue())) value = null;
        JSONObject parent = parentOf(json, key, value != null);
        if (parent == null) return;
        if (value == null) {
            parent.remove(nameOf(key));
            return;
        }
        try {
            parent.put(nameOf(key), value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void setString(JSONObject json, String key, String value) { put(json, key, value); }
    public static void putString(JSONObject json, String key, String value) { put(json, key, value); }
    public static void writeString(JSONObject json, String key, String value) { put(json, key, value); }
    public static void setAttribute(JSONObject json, String key, String value) { put(json, key, value); }

    public static void setInt(JSONObject json, String key, int value) { put(json, key, value); }
    public static void setAttribute(JSONObject json, String key, int value) { put(json, key, value); }

    public static void setDouble(JSONObject json, String key, double value) { put(json, key, value); }
    public static void putDouble(JSONObject json, String key, double value) { put(json, key, value); }
    public static void writeDouble(JSONObject json, String key, double value) { put(json, key, value); }

    public static void setBoolean(JSONObject json, String key, boolean value) { put(json, key, value); }
    public static void putBoolean(JSONObject json, String key, boolean value) { put(json, key, value); }
    public static void writeBoolean(JSONObject json, String key, boolean value) { put(json, key, value); }

    public static void setJson(JSONObject json, String key, JSONObject value) { put(json, key, value); }
    public static void writeJson(JSONObject json, String key, JSONObject value) { put(json, key, value); }
    public static void setJsonObject(JSONObject json, String key, JSONObject value) { put(json, key, value); }
    public static void setObject(JSONObject json, String key, JSONObject value) { put(json, key, value); }
    public static void putJson(JSONObject json, String key, JSONObject value) { put(json, key, value); }

    public static void setArray(JSONObject json, String key, JSONArray value) { put(json, key, value); }
    public static void setJsonArray(JSONObject json, String key, JSONArray value) { put(json, key, value); }

    // Paths

    /**
     * The object that holds the last name of the path, or null. With create, missing objects on
     * the way are made.
     */
    private static JSONObject parentOf(JSONObject json, String path, boolean create) {
        int slash = path.lastIndexOf('/');
        if (json == null || slash == -1) return json;
        return getObject(json, path.substring(0, slash), create);
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) {
            if ("true".equalsIgnoreCase((String) value)) return Boolean.TRUE;
            if ("false".equalsIgnoreCase((String) value)) return Boolean.FALSE;
        }
        return null;
    }
}
