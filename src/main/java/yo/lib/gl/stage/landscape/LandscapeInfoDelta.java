package yo.lib.gl.stage.landscape;

/**
 * What changed in a LandscapeInfo: all means its content or manifest, which a shown landscape
 * lays out again for.
 */
public class LandscapeInfoDelta {
    public boolean all;
}
