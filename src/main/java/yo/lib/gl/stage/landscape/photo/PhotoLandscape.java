package yo.lib.gl.stage.landscape.photo;

import rs.lib.mp.task.TaskGroup;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * A landscape made from a photo: a land picture with the sky above it, where the view pans the
 * picture (manifest type "picture") and moves the sky with the parallax. Its views, a default one
 * and maybe a night one, come from its manifest; a PhotoViewsController preloads them with the
 * landscape and switches between them as the sun sets and rises.
 */
public class PhotoLandscape extends Landscape {
    private final PhotoViewsController viewsController = new PhotoViewsController();

    @Override
    protected void doInit() {
        getRootPart().add(viewsController);
    }

    @Override
    protected void doContributePreloadTask(TaskGroup g, YoStage stage) {
        viewsController.afterManifestPreload(g);
    }
}
