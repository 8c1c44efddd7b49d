package rs.lib.gl.body;

import java.util.HashMap;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * The body of an actor made of armatures of one factory, shown one at a time in the actor's
 * container (display): selecting an armature builds it once and puts it in place of the one shown.
 * The selected armature plays the body's animation while the body plays, advanced by the actor,
 * at the body's time scale.
 */
public class DisplayBody {
    public DisplayObject display;
    protected ArmatureFactory myArmatureFactory;
    private final DisplayObjectContainer myContainer;
    private final HashMap<String, Armature> myArmatures = new HashMap<>();
    private Armature myCurrentArmature;
    private String myAnimationName = "default";
    private float myTimeScale = 1;
    private boolean myIsPlay;

    public DisplayBody(DisplayObjectContainer container) {
        myContainer = container;
        display = container;
    }

    public Armature buildArmature(String name) {
        return myArmatureFactory.buildArmature(name);
    }

    public Armature selectArmature(String name) {
        Armature armature = myArmatures.get(name);
        if (armature == null) {
            armature = buildArmature(name);
            myArmatures.put(name, armature);
        }
        if (armature == myCurrentArmature) {
            return armature;
        }
        if (myCurrentArmature != null) {
            myContainer.removeChild(myCurrentArmature.getDisplay());
        }
        myCurrentArmature = armature;
        myContainer.addChild(armature.getDisplay());
        return armature;
    }

    public Armature getCurrentArmature() {
        return myCurrentArmature;
    }

    public void setAnimationName(String value) {
        myAnimationName = value;
    }

    /**
     * Plays the body's animation from its start on the selected armature.
     */
    public void startAnimation() {
        myCurrentArmature.getAnimation().gotoAndPlay(myAnimationName);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        myIsPlay = value;
    }

    public void setTimeScale(float value) {
        myTimeScale = value;
    }

    public void advanceTime(float seconds) {
        if (myCurrentArmature != null) {
            myCurrentArmature.advanceTime(seconds * myTimeScale);
        }
    }

    public void dispose() {
        if (myCurrentArmature != null && myCurrentArmature.getDisplay().parent == myContainer) {
            myContainer.removeChild(myCurrentArmature.getDisplay());
        }
        myCurrentArmature = null;
        myArmatures.clear();
    }
}
