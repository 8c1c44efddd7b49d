package yo.lib.gl.stage.landscape.parts.balloon;

import rs.lib.Range;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The hot-air balloons of a landscape: they rise from groundLevel (in land pixels), at a depth in
 * zRange, in a container that sits before its anchor.
 */
public class BalloonsPart extends LandscapePart {
    private Range zRange;
    private float groundLevel;

    public BalloonsPart(String path, String anchor) {
        super(path, anchor);
    }

    public Range getZRange() {
        return zRange;
    }

    public void setZRange(Range value) {
        zRange = value;
    }

    public float getGroundLevel() {
        return groundLevel;
    }

    public void setGroundLevel(float value) {
        groundLevel = value;
    }
}
