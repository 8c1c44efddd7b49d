package yo.lib.gl.stage.landscape;

/**
 * The glow of the sun over the land, which the view keeps above its sky and land. It has no
 * display object of its own: the stand-in renderer draws no light.
 */
public class SunGlowBoxPart extends LandscapePart {
    public SunGlowBoxPart() {
        super();
    }
}
