package yo.lib.gl.stage.landscape;

/**
 * The root of a landscape's part tree. Its parts bind their display objects under the landscape
 * itself, and its view is the landscape's current view.
 */
public class LandscapeRootPart extends LandscapePart {
    public LandscapeRootPart(Landscape landscape) {
        super();
        setLandscape(landscape);
        myContentContainer = landscape;
    }

    @Override
    public LandscapeView getView() {
        return getLandscape().getView();
    }
}
