/*
 * Describes each radar provider: an index, whether it offers forecast and high-resolution frames,
 * and a layer name. Getters exist only for the index and the layer name.
 */
package rs.weather.radar.tile;

public enum RadarSource {
        NWS_RADAR(0, false, false, "radar_nws"),
        FORECA(1, true, true, "radar_foreca");


        RadarSource(int index, boolean supportsForecast, boolean supportsHighRes, String layerName) {
                this.index = index;
                this.supportsForecast = supportsForecast;
                this.supportsHighRes = supportsHighRes;
                this.layerName = layerName;
        }

        private final int index;
        private final boolean supportsForecast;
        private final boolean supportsHighRes;
        private final String layerName;

        final public int getIndex () {
                return index;
        }

        final public String getLayerName () {
                return layerName;
        }
}
