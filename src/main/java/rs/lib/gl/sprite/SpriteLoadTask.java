package rs.lib.gl.sprite;

import rs.lib.concurrent.BackgroundTask;

/**
 * Loads a sprite tree; getSpriteTree() gives it once the task is done. dispose() drops a tree
 * that nobody took.
 */
public abstract class SpriteLoadTask extends BackgroundTask<SpriteTree> {
    public SpriteTree getSpriteTree() {
        return getResult();
    }

    public void dispose() {
        if (isRunning()) {
            cancel();
        }
    }
}
