package yo.lib.gl.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in a YoStageModel: everything, the light (the sun's height), the weather, the
 * day's season, and the moment model's own delta when it changed.
 */
public class YoStageModelDelta {
    public boolean all;
    public boolean light;
    public boolean weather;
    public boolean day;
    public MomentModelDelta momentModelDelta;
}
