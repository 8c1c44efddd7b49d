package yo.lib.gl.stage.landscape;

/**
 * The glow of the sun over the land, which the view keeps above its sky and land. It has no
 * display object of its own.
 */
public class SunGlowBoxPart extends LandscapePart {
}
