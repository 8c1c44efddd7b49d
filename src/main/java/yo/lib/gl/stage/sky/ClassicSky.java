package yo.lib.gl.stage.sky;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.Texture;
import rs.lib.pixi.Sprite;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * The sky behind a landscape: a plain box ("body") that takes its model's place and size on
 * screen, and is coloured by the stage's light.
 */
public class ClassicSky extends DisplayObjectContainer {
    private final SkyModel model = new SkyModel();
    private Sprite body;

    private final EventListener<Event> onModelChange = e -> reflectModel();

    public ClassicSky() {
        name = "classicSky";
        model.onChange.add(onModelChange);
    }

    public SkyModel getModel() {
        return model;
    }

    private void reflectModel() {
        if (body != null) {
            removeChild(body);
        }
        body = new Sprite(new Texture(new Rectangle(0, 0, model.getWidth(), model.getHeight())));
        body.name = "body";
        addChild(body);
        setX(model.getX());
        setY(model.getY());
        setScaleX(model.getScale());
        setScaleY(model.getScale());
    }

    @Override
    protected void doDispose() {
        model.onChange.remove(onModelChange);
        super.doDispose();
    }
}
