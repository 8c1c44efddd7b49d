package yo.lib.gl.stage.sky;

import rs.lib.display.DisplayObject;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The sky part of a landscape view: its display object is a ClassicSky, which the view lays out
 * through the sky's model, lit as the ground far away is.
 */
public class ClassicSkyPart extends LandscapePart {
    private static final float SKY_DISTANCE = 10000;
    private final ClassicSky skyView = new ClassicSky();

    public ClassicSkyPart(String path) {
        super(path);
    }

    public ClassicSky getSkyView() {
        return skyView;
    }

    @Override
    protected DisplayObject doCreateDob() {
        return skyView;
    }

    @Override
    protected void doAttach() {
        reflectLight();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) {
            reflectLight();
        }
    }

    private void reflectLight() {
        setDistanceColorTransform(skyView, SKY_DISTANCE, "ground");
    }
}
