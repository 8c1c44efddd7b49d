package yo.lib.gl.stage.landscape;

import rs.lib.gl.box.LayoutContainer;

/**
 * A plain box in the colour of the sky, below the horizon of a land whose art is not shown yet,
 * so the view shows sky there instead of a hole.
 */
public class LandscapeStubOfSky extends LayoutContainer {
    private final LandscapeView view;

    public LandscapeStubOfSky(LandscapeView view) {
        this.view = view;
        name = "landscapeStubOfSky";
    }

    public LandscapeView getView() {
        return view;
    }
}
