package rs.lib.pixi;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.Texture;

/**
 * Shows a display subtree through a sprite, so that the subtree fades as one: the renderer draws
 * what is put in container into a texture, and sprite shows that texture wherever it is added,
 * at its own alpha. The fade display itself sits on the stage, out of view.
 */
public class FadeDisplay extends DisplayObjectContainer {
    public final DisplayObjectContainer container = new DisplayObjectContainer();
    public final Sprite sprite;

    public FadeDisplay(PixiRendererImpl renderer) {
        addChild(container);
        sprite = new Sprite(new Texture(new Rectangle(0, 0, 0, 0)));
    }
}
