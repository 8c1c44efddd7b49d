package rs.lib.core.ui.style;

import java.util.HashMap;

import rs.lib.Config;
import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * The look of a stage's UI: its scale (Config.scale, pixels per dp) and named values of the
 * colour scheme, "color" (white) and "alpha" (1); onSchemeChange tells when the scheme changes.
 */
public class Style {
    private final Signal<Event> onSchemeChange = new Signal<>();
    private final HashMap<String, Number> values = new HashMap<>();

    public Style() {
        values.put("color", 0xffffff);
        values.put("alpha", 1f);
    }

    public Signal<Event> getOnSchemeChange() {
        return onSchemeChange;
    }

    public float getScale() {
        return Config.scale;
    }

    public int getInt(String key) {
        return values.get(key).intValue();
    }

    public float getFloat(String key) {
        return values.get(key).floatValue();
    }
}
