package yo.lib.gl.stage.landscape.parts.airplane;

import rs.lib.Range;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The airplanes that cross a landscape's sky, at a height in yRange and a distance in
 * distanceRange.
 */
public class AirplanesPart extends LandscapePart {
    private Range yRange;
    private Range distanceRange;

    public AirplanesPart() {
        super("airplanes");
    }

    public Range getYRange() {
        return yRange;
    }

    public void setYRange(Range value) {
        yRange = value;
    }

    public Range getDistanceRange() {
        return distanceRange;
    }

    public void setDistanceRange(Range value) {
        distanceRange = value;
    }
}
