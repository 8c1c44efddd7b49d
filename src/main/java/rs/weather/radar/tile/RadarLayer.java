/*
 * Lists the radar layers. Each pairs the provider serving it with a numeric layer code, which
 * RadarDataSource passes in tile requests and TileParams prints.
 */
package rs.weather.radar.tile;

public enum  RadarLayer {
    NWS_RADAR(RadarSource.NWS_RADAR, 0),
    FORECA_PRECIP_FORECAST(RadarSource.FORECA, 1),
    FORECA_PRECIP_FORECAST_15MIN(RadarSource.FORECA, 22),
    FORECA_EU_RADAR(RadarSource.FORECA, 5),
    FORECA_NA_RADAR(RadarSource.FORECA, 10),
    FORECA_JAPAN_RADAR(RadarSource.FORECA, 20),
    FORECA_AUSTRALIA_RADAR(RadarSource.FORECA, 21),
    ;

    private final RadarSource source;
    private final int code;

    RadarLayer(RadarSource source, int code) {
        this.source = source;
        this.code = code;
    }

    public final RadarSource getSource() {
        return source;
    }

    public final int getCode() {
        return code;
    }
}
