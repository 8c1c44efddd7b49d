package yo.lib.model.location.moment;

/**
 * What changed in a MomentModel: everything, its weather, or its time and place in the sky
 * (astro).
 */
public class MomentModelDelta {
    public boolean all;
    public boolean weather;
    public boolean astro;
}
