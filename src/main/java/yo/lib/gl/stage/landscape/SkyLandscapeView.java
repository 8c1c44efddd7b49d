/*
 * Sizes the sky model to the viewport on each layout, in sky units scaled by screen density.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.DeviceProfile;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * A view of the sky alone, over the whole viewport: what a landscape shows before its land is
 * loaded.
 */
public class SkyLandscapeView extends LandscapeView {
    public SkyLandscapeView(Landscape landscape) {
        super(landscape);
        addSkyPart(new ClassicSkyPart("sky"));
    }

    @Override
    protected void doLayout() {
        Landscape landscape = getMyLandscape();
        int w = landscape.getViewportWidth();
        int h = landscape.getViewportHeight();
        // -1 means a viewport side is not known yet.
        if (!landscape.isContentVisible() || w == -1 || h == -1) return;
        SkyModel skyModel = getSkyModel();
        // At dpi 320 the scale is 320 / 160 * 0.8 = 1.6, so a 1080 by 1920 viewport gives a sky of
        // 675 by 1200, with a sun azimuth width of 1200.
        skyModel.setScale(DeviceProfile.dpi / 160f * 0.8f);
        float scale = skyModel.getScale();
        skyModel.setSize(w / scale, h / scale);
        skyModel.setSunAzimuthWidth(Math.max(w, h) / scale);
        skyModel.setLocation(0, 0);
        skyModel.apply();
        setSize(w, h);
    }
}
