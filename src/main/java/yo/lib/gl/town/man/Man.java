package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;
import yo.lib.gl.town.creature.ArmatureBody;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

/**
 * A townsman, an armature creature of the street life. He is outside while he is in the street
 * rather than in a door, and a big threat (to the animals) once he has come out of a house.
 */
public class Man extends Creature {
    private boolean myIsOutside = true;
    private boolean myIsBigThreat;

    public Man(CreatureContext context, ArmatureFactory factory) {
        super(context);
        this.name = "man-" + ourNameCounter;
        ourNameCounter++;
        myBody = new ManBody(this, factory);
        myBody.selectArmature(ArmatureBody.FRONT);
    }

    public ManBody getManBody() {
        return (ManBody) myBody;
    }

    public void setOutside(boolean value) {
        myIsOutside = value;
    }

    public void setBigThreat(boolean value) {
        myIsBigThreat = value;
    }

    /**
     * The body's animation advances while it plays, in seconds.
     */
    @Override
    public void tick(long timeMs) {
        if (isDisposed()) return;
        if (myBody.isPlay()) myBody.advanceTime(timeMs / 1000f);
        super.tick(timeMs);
    }
}
