package yo.lib.gl.stage.landscape.photo;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.sky.ClassicSkyPart;

/**
 * A view of a photo landscape, its default or its night view: the sky, and the photo as the land
 * under it.
 */
public class PhotoLandscapeView extends LandscapeView {
    public PhotoLandscapeView(Landscape landscape, LandscapeViewInfo info) {
        super(landscape, info);
        addSkyPart(new ClassicSkyPart("sky"));
        addLandPart(new LandPart("land"));
    }
}
