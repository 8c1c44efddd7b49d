package yo.lib.gl.stage.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The birds of a landscape: a flock of birdType ("crow"...) that flies at vectorHeight above the
 * ground, at the given distance, in a container that sits before its anchor.
 */
public class BirdsPart extends LandscapePart {
    private String birdType;
    private float vectorHeight;

    public BirdsPart(float distance, String path, String anchor) {
        super(path, anchor);
        setDistance(distance);
    }

    public String getBirdType() {
        return birdType;
    }

    public void setBirdType(String value) {
        birdType = value;
    }

    public float getVectorHeight() {
        return vectorHeight;
    }

    public void setVectorHeight(float value) {
        vectorHeight = value;
    }
}
