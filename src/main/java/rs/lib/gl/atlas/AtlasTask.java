package rs.lib.gl.atlas;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.concurrent.BackgroundTask;
import rs.lib.pixi.PixiRendererImpl;

/**
 * Loads the atlas of this name from the app's assets ("atlas/<name>.json"), on a background
 * thread. densityLevel and scale say which density of its images to take; the stand-in renderer
 * has one of each.
 */
public class AtlasTask extends BackgroundTask<Atlas> {
    public int densityLevel = -1;
    public float scale = 1;
    private final String atlasName;

    /**
     * The renderer would hold the atlas's texture; the stand-in one holds none.
     */
    public AtlasTask(PixiRendererImpl renderer, String name) {
        this.atlasName = name;
    }

    @Override
    protected void doRun() throws Exception {
        try (InputStream in = RsSystemContext.geti().getContext().getAssets().open("atlas/" + atlasName + ".json")) {
            setResult(new Atlas(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
        }
    }

    /**
     * Null until the task is done, and when it failed.
     */
    public Atlas getAtlas() {
        return isSuccess() ? getResult() : null;
    }

    /**
     * Gives the atlas to the callback once the task has finished: at once when it has.
     */
    public void requestAtlas(Callback callback) {
        if (isFinished()) {
            callback.onAtlas(getAtlas());
            return;
        }
        onFinishSignal.addOnce(e -> callback.onAtlas(getAtlas()));
    }

    public interface Callback {
        void onAtlas(Atlas atlas);
    }
}
