/*
 * Wraps a ForecaSession into load tasks: one fetches the bytes of a single radar tile, the other
 * fetches the service capabilities. Each task makes its blocking call in execute and stores the
 * result with setValue. It marks itself done only when the result is usable, then dispatches its
 * changed signal so listeners can read the value.
 */
package rs.weather.radar.context;

import rs.lib.core.event.Signal;
import rs.weather.radar.foreca.ForecaSession;
import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.tile.RadarLayer;
import rs.weather.radar.tile.TileParams;
import rs.weather.radar.tile.task.TileLoadTask;
import rs.weather.radar.tile.task.TileParamTask;

public final class RadarDataSource {

    private final ForecaSession forecaClient;

    public RadarDataSource(ForecaSession forecaClient) {
        this.forecaClient = forecaClient;
    }

    public final TileParamTask createTileLoader (TileParams params) {
        final RadarLayer layer = params.getApi();
        // A copy, so later changes to the caller's params, such as setHighRes, do not alter what
        // this task requests.
        final TileParams taskParams = new TileParams(params);

        return new TileParamTask(taskParams) {
            @Override
            public void execute() {
                final byte[] bytes = forecaClient.getTile(
                        taskParams.getX(), taskParams.getY(),
                        taskParams.getZoom(), layer.getCode(),
                        taskParams.getTimeMoment().getTimestamp()
                );

                setValue(bytes);
                // A null or zero-length reply counts as not done, which lets listeners tell a
                // failed fetch from a loaded tile.
                setDone((bytes != null && bytes.length != 0));
                setLoading(true);

                changed.dispatch(null);
            }
        };
    }

    public TileLoadTask<Object> createCapabilitiesLoader () {
        return new TileLoadTask<Object> () {
            @Override
            public void execute() {
                CapabilitiesData capabilities = forecaClient.getCapabilities();
                setValue(capabilities);
                setDone(capabilities != null);
                setLoading(true);

                changed.dispatch();
            }
        };
    }
}
