package yo.lib.gl.stage.landscape;

import rs.lib.display.Point2;

/**
 * How a land is shown in its viewport: its scale, and its pan in screen pixels from the default
 * place.
 */
public class LandscapeTransform {
    public float scale = 1;
    public final Point2 pan = new Point2();

    public LandscapeTransform() {
    }

    public LandscapeTransform(LandscapeTransform source) {
        assign(source);
    }

    public void assign(LandscapeTransform source) {
        scale = source.scale;
        pan.assign(source.pan);
    }
}
