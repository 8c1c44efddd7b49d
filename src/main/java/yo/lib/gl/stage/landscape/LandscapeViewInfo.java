package yo.lib.gl.stage.landscape;

/**
 * A view of a landscape.
 */
public class LandscapeViewInfo {
    /**
     * The id of the night view.
     */
    public static final String ID_NIGHT = "night";
}
