package yo.lib.gl.scenery;

/**
 * How a garland light shines: it is lit from wakeTime to sleepTime (hours of the day) when it is
 * dark; a "tower" light only at weekends; hasGarland adds the garland itself.
 */
public class GarlandSettings {
    public boolean hasGarland;
    public float wakeTime;
    public float sleepTime;
    public String type;
}
