package yo.lib.gl.stage.landscape.parts;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The smoke over a chimney: a container named "smoke" at the chimney's location in vector units,
 * at the house's distance.
 */
public class HouseSmokePart extends LandscapePart {
    public HouseSmokePart(float distance) {
        super("smoke");
        setDistance(distance);
    }

    public void setLocation(float x, float y) {
        vectorX = x;
        vectorY = y;
    }

    @Override
    protected DisplayObject doCreateDob() {
        return new DisplayObjectContainer();
    }
}
