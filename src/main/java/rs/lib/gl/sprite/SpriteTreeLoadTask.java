package rs.lib.gl.sprite;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.pixi.PixiRendererImpl;

/**
 * Loads the sprite tree in the folder at path, from the app's assets or from a file, on a
 * background thread. The folder holds the tree's description, "tree.json" (see SpriteTree).
 */
public class SpriteTreeLoadTask extends SpriteLoadTask {
    public static final String DESCRIPTION_FILE = "tree.json";

    private final String path;
    private final boolean isAssets;

    public SpriteTreeLoadTask(PixiRendererImpl renderer, String path) {
        this(renderer, path, false);
    }

    public SpriteTreeLoadTask(PixiRendererImpl renderer, String path, boolean isAssets) {
        this.path = path;
        this.isAssets = isAssets;
    }

    @Override
    protected void doRun() throws Exception {
        String file = path + "/" + DESCRIPTION_FILE;
        try (InputStream in = isAssets ? RsSystemContext.geti().getContext().getAssets().open(file) : new FileInputStream(new File(file))) {
            setResult(new SpriteTree(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
        }
    }
}
