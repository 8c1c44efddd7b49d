package yo.lib.gl.stage.landscape.parts.garland;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The garland of a building, bound to its named display object.
 */
public class GarlandPart extends LandscapePart {
    public GarlandPart(String path) {
        super(path);
    }
}
