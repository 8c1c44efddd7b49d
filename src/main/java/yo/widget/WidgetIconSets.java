package yo.widget;

import yo.app.R;

/**
 * The weather icon sets. An icon is the set's base id plus a WeatherIconPicker offset, so the
 * drawables of a set have consecutive ids: aapt numbers drawables by name, hence the two-digit
 * numbers of weather_icons_color_large_00..15.
 */
public final class WidgetIconSets {
    private WidgetIconSets() {
    }

    /**
     * The base id of the named set; "shape" is the only set.
     */
    public static int getIconBaseId(String setName) {
        if (!"shape".equals(setName)) {
            throw new IllegalArgumentException("Unknown icon set " + setName);
        }
        return R.drawable.weather_icons_color_large_00;
    }
}
