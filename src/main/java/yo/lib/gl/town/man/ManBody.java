package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;
import yo.lib.gl.town.creature.ArmatureBody;

/**
 * The body of a man: his Front, Back, Profile and SitFront armatures, the last with the sitting
 * postures "0" to sitFrontPostureCount.
 */
public class ManBody extends ArmatureBody {
    public int sitFrontPostureCount = 2;

    public ManBody(Man man, ArmatureFactory factory) {
        super(man, factory);
    }
}
