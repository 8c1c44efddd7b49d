package rs.lib.pixi;

import rs.lib.display.DisplayObject;
import rs.lib.display.Texture;

/**
 * A leaf that shows one texture at the size of its frame, scaled by its scale. It has no
 * children; interactive marks it as a target of pointer input.
 */
public class Sprite extends DisplayObject {
    public boolean interactive;
    private final Texture texture;

    public Sprite(Texture texture) {
        this.texture = texture;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    public Texture getTexture() {
        return texture;
    }

    public float getWidth() {
        return texture.getFrame().getWidth();
    }

    public float getHeight() {
        return texture.getFrame().getHeight();
    }
}
