package yo.lib.gl.stage.model;

/**
 * The light of a stage's moment as people feel it.
 */
public class LightModel {
    /**
     * The sun's elevation (degrees) under which people turn the lights on.
     */
    private static final double DARK_ELEVATION = -2;

    private final AstroModel astro;

    public LightModel(AstroModel astro) {
        this.astro = astro;
    }

    /**
     * True from dusk to dawn; false while the place is not known.
     */
    public boolean isDarkForHuman() {
        return astro.sunMoonState.sun.elevation < DARK_ELEVATION;
    }
}
