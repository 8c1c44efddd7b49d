package rs.lib.gl.sprite;

import rs.lib.concurrent.BackgroundTask;

/**
 * Loads a sprite tree; getSpriteTree() gives it once the task is done. dispose() cancels the
 * task while it runs.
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
