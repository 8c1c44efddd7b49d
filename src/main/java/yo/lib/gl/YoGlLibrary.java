package yo.lib.gl;

import rs.lib.gl.atlas.Atlas;
import rs.lib.gl.atlas.AtlasTask;
import rs.lib.pixi.PixiRendererImpl;

/**
 * The GL resources the app's scenes share, one set per GL thread: the atlas of UI images
 * ("atlas/ui"), there once the task from createUiAtlasTask() is done.
 */
public final class YoGlLibrary {
    private static final ThreadLocal<YoGlLibrary> instances = ThreadLocal.withInitial(YoGlLibrary::new);

    public Atlas uiAtlas;

    private YoGlLibrary() {
    }

    public static YoGlLibrary getThreadInstance() {
        return instances.get();
    }

    public AtlasTask createUiAtlasTask(PixiRendererImpl renderer) {
        AtlasTask task = new AtlasTask(renderer, "ui");
        task.onFinishSignal.add(e -> uiAtlas = task.getAtlas());
        return task;
    }
}
