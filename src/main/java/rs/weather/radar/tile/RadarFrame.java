/*
 * Holds one animation frame: a millisecond timestamp, its label formatted once at construction,
 * the layer it belongs to and whether it is the current frame.
 */
package rs.weather.radar.tile;

import rs.lib.time.Time;

public final class RadarFrame {
    public static final Companion companion = new Companion();
    public RadarLayer api;
    public boolean isNow;
    private final String label;
    private final long timestamp;

    /**
     * api defaults to FORECA_PRECIP_FORECAST until a builder sets it; a null label from
     * Time.formatDateTime throws.
     */
    public RadarFrame(long timestamp) {
        this.timestamp = timestamp;
        this.api = RadarLayer.FORECA_PRECIP_FORECAST;
        String formatDateTime = Time.formatDateTime(this.timestamp);
        if (formatDateTime != null) {
            this.label = formatDateTime;
            return;
        }
        throw new IllegalStateException("Required value was null.");
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Equality and hash use only the timestamp, so frames that differ only in layer or isNow are
     * equal; the hash is the timestamp's low 32 bits.
     */
    public int hashCode() {
        return (int) this.timestamp;
    }

    public boolean equals(Object other) {
        boolean b;
        if (other instanceof RadarFrame) {
            if (this.timestamp == ((RadarFrame) other).timestamp) {
                b = true;
            } else {
                b = false;
            }
            if (b) {
                return true;
            }
            return false;
        }
        throw new IllegalStateException("Check failed.");
    }

    public String toString() {
        return this.label + ", isNow=" + this.isNow;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
