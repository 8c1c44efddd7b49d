/*
 * Wraps one LinkedHashMap that takes keys and values of any type.
 */
package rs.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Named values kept in the order they were first put.
 */
public class ParameterMap {
    private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();

    public int size() {
        return map.size();
    }

    public List<Object> getKeys() {
        // A new copy in first-put order, so editing it leaves the map as it is.
        return new ArrayList<>(map.keySet());
    }

    public Object get(Object key) {
        return map.get(key);
    }

    /**
     * A repeated key gets the new value but keeps its first place.
     */
    public void put(Object key, Object value) {
        map.put(key, value);
    }
}
