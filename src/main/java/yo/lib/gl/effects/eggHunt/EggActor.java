package yo.lib.gl.effects.eggHunt;

import rs.lib.display.DisplayObjectContainer;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * An egg of the egg hunt shown in a landscape view.
 */
public class EggActor extends LandscapeActor {
    public final Egg egg;

    public EggActor(Egg egg, LandscapeView view) {
        super(view, new DisplayObjectContainer());
        this.egg = egg;
    }
}
