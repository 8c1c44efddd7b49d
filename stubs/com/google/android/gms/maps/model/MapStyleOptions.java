package com.google.android.gms.maps.model;

import android.content.Context;

/**
 * Stands in for the Maps SDK's MapStyleOptions, the style of a raw resource. The stand-in map
 * draws no base map, so the style holds nothing.
 */
public final class MapStyleOptions {
    private MapStyleOptions() {
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        return new MapStyleOptions();
    }
}
