/*
 * Drives one swinging lantern lamp for its host Lantern. The constructor wraps the clip in a Stick
 * with a random length and adds a ground light mask behind everything in the lamp's parent. update
 * is meant to run repeatedly with two color transforms. On each call it decides whether the plain
 * lamp, a heart clip on the Valentine date or an upside-down egg actor during an egg hunt is
 * shown. It then swings the shown container through the stick and switches light_on, light_off and
 * glow by darkness. dispose undoes the rotation and removes every object that update or the
 * constructor added to the parent.
 */
package yo.lib.gl.town.lantern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.gl.motion.Stick;
import rs.lib.gl.box.BoxBounds;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.model.LightModel;
import yo.lib.model.location.LocationInfo;

/**
 * Renders swinging lamp.
 * Hosted by {@link Lantern}
 */
public final class LanternLamp {
    private final Lantern myHost;
    /**
     * Must already sit in a parent that has a "body" child, or the constructor throws.
     */
    private DisplayObjectContainer mc;
    private Stick stick;
    private DisplayObject groundLightMask;
    private final float myGroundSpotXShift;
    private Egg egg;
    private EggActor eggActor;
    /**
     * Created lazily by update on the Valentine date and removed once it is no longer that date.
     */
    private DisplayObject heartMc;
    private final Point2 tempPoint;

    public LanternLamp(Lantern myHost, DisplayObjectContainer mc, float groundSpotXShift) throws Throwable {
        this.myHost = myHost;
        this.mc = mc;
        myGroundSpotXShift = groundSpotXShift;
        stick = new Stick(mc);
        tempPoint = new Point2();

        // Length ranges from 0.7*8 = 5.6 up to 1.0*8 = 8, so lamps swing at slightly different
        // rates.
        stick.setLength((float) (0.7f + 0.3f * Math.random()) * 8);
        stick.setFriction(0.98f);
        attachGroundLight();
    }

    public final DisplayObjectContainer getMc() {
        return mc;
    }

    public final void setMc(DisplayObjectContainer mc) {
        this.mc = mc;
    }

    public final Stick getStick() {
        return stick;
    }

    public final void setStick(Stick stick) {
        this.stick = stick;
    }

    public final DisplayObject getGroundLightMask() {
        return groundLightMask;
    }

    public final void setGroundLightMask(DisplayObject groundLightMask) {
        this.groundLightMask = groundLightMask;
    }

    public final Egg getEgg() {
        return egg;
    }

    public final void setEgg(Egg egg) {
        this.egg = egg;
    }

    /**
     * Resets rotation first because the stick rotates mc. The egg actor is removed through its
     * wrapper container, which is its parent.
     */
    public final void dispose() {
        mc.setRotation(0);
        stick.dispose();
        DisplayObject heart = heartMc;
        if (heart != null && heart.parent != null) {
            heart.parent.removeChild(heart);
        }
        heartMc = null;
        DisplayObjectContainer eggWrapper = eggActor != null ? eggActor.parent : null;
        if (eggWrapper != null && eggWrapper.parent != null) {
            eggWrapper.parent.removeChild(eggWrapper);
        }
        eggActor = null;
        detachGroundLight();
    }

    private final void attachGroundLight() throws Throwable {
        // The mask asset is required; it is drawn at alpha 0.3 and named after the lamp clip.
        DisplayObject dob = myHost.buildDobForKey("LanternGroundLightMask");
        if (dob == null) {
            throw new IllegalStateException("Required value was null.");
        }
        dob.setAlpha(0.3f);
        dob.name = "ground_light_mask_" + mc.name;
        DisplayObjectContainer parent = mc.parent;
        if (parent == null) {
            throw new IllegalStateException("Required value was null.");
        }

        DisplayObject body = parent.getChildByName("body");
        if (body == null) {
            throw new IllegalStateException("Required value was null.");
        }
        BoxBounds.measurer.measure(body, tempPoint);
        // Centers the mask on the body using the measured x extent plus the shift. For example,
        // body x 10, measured 40 and shift 3 give 10 + 20 + 3 = 33. The y value is the measured y
        // itself, not added to the body's y.
        dob.setX((body.getX() + tempPoint.getX() / (float) 2) + myGroundSpotXShift);
        dob.setY(tempPoint.getY());
        // Index 0 places the mask behind every other child of the parent.
        parent.addChildAt(dob, 0);
        this.groundLightMask = dob;
    }

    private final void detachGroundLight() {
        DisplayObject p = this.groundLightMask;
        if (p != null) {
            DisplayObjectContainer parent = p.parent;
            if (parent != null) {
                parent.removeChild(p);
            }
        }
    }

    public final void update(float[] ct, float[] lightCt) throws Throwable {
        boolean notableDate = myHost.getStageModel().getDay().isNotableDate(LocationInfo.VALENTINE);
        EggHuntModel eggHuntModel = myHost.getStageModel().eggHuntModel;
        Intrinsics.checkExpressionValueIsNotNull(eggHuntModel, "myHost.stageModel.eggHuntModel");
        // An egg is shown only when the hunt is enabled, fun mode is on and an egg has been
        // assigned to this lamp.
        boolean haveEgg = (eggHuntModel.isEnabled() && myHost.getStageModel().haveFun()) & (this.egg != null);
        DisplayObject lampContainer = mc;
        // The plain lamp is hidden whenever the heart or egg stands in for it. lampContainer
        // starts as mc and is swapped for the heart, so the stick swings whatever replaces the
        // lamp.
        lampContainer.setVisible(!notableDate && !haveEgg);
        if (notableDate) {
            if (heartMc == null) {
                DisplayObject bb = myHost.buildDobForKey("HeartLantern");
                if (bb == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                DisplayObjectContainer parent = mc.parent;
                if (parent != null) {
                    parent.addChild(bb);
                }
                heartMc = bb;
            }
            DisplayObject dob = heartMc;
            if (dob != null) {
                // The heart follows mc's position on every call.
                dob.setX(mc.getX());
                dob.setY(mc.getY());
                lampContainer = dob;
            }
        }
        DisplayObject p = heartMc;
        // Once the date passes, the heart is removed from mc's parent and forgotten, so it is
        // rebuilt if the date returns.
        if (p != null && !notableDate) {
            if (p.parent != null) {
                DisplayObjectContainer parent = mc.parent;
                if (parent != null) {
                    parent.removeChild(heartMc);
                }
            }
            heartMc = null;
        }
        if (haveEgg) {

            Ref.ObjectRef<DisplayObject> targetEgg = new Ref.ObjectRef();
            // Built once, then wrapped in its own container so that the wrapper is positioned
            // while the actor keeps its scale (0.65 of vector scale), its rotation of π (upside
            // down) and the host's distance.
            if (eggActor == null) {
                EggActor ee = new EggActor(egg, myHost.getView());
                DisplayObjectContainer b = new DisplayObjectContainer();
                b.addChild(ee);

                DisplayObjectContainer parent = mc.parent;
                if (parent != null) {
                    parent.addChild(b);
                }
                targetEgg.element = b;
                ee.setScale(myHost.getVectorScale() * 0.65f);
                ee.setRotation((float) Math.PI);
                ee.distance = myHost.getDistance();
                eggActor = ee;
            }
            EggActor actor = this.eggActor;
            DisplayObjectContainer parent;
            // The wrapper must exist as the actor's parent from this point on.
            if (actor == null || (parent = actor.parent) == null) {
                throw new NullPointerException();
            }
            targetEgg.element = parent;
            ((DisplayObjectContainer) targetEgg.element).setX(mc.getX());
            ((DisplayObjectContainer) targetEgg.element).setY(mc.getY() + (float) 2 * myHost.getVectorScale());
        }
        else {

            // Removes the egg wrapper when the hunt condition ends, so a new actor is built if it
            // starts again.
            if (eggActor != null) {
                DisplayObjectContainer parent = mc.parent;
                if (parent != null) {
                    EggActor actor = this.eggActor;
                    DisplayObjectContainer actorParent;
                    if (actor == null || (actorParent = actor.parent) == null) {
                        throw new NullPointerException();
                    }
                    parent.removeChild(actorParent);
                }
                eggActor = null;
            }
        }
        // Swings the heart on the Valentine date; otherwise it swings mc, even while mc is hidden
        // behind the egg.
        stick.update(lampContainer);

        LightModel light = myHost.getStageModel().light;
        Intrinsics.checkExpressionValueIsNotNull(light, "myHost.stageModel.light");
        boolean night = light.isDarkForHuman();
        DisplayObject body = mc.getChildByName("body");
        DisplayObject glow = mc.getChildByName("glow");
        DisplayObject lightOn = mc.getChildByName("light_on");
        DisplayObject lightOff = mc.getChildByName("light_off");

        // The light_on, light_off and body children are required; glow is optional and is skipped
        // when absent.
        if (lightOn == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (lightOff == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (body == null) {
            throw new IllegalStateException("Required value was null.");
        }
        lightOn.setVisible(night);
        lightOff.setVisible(!night);

        // The body always gets ct. At night the lit parts get lightCt, and by day the off clip
        // gets ct.
        body.setColorTransform(ct);

        if (glow != null) {
            glow.setVisible(night);
        }

        if (night) {
            lightOn.setColorTransform(lightCt);
            if (glow != null) {
                glow.setColorTransform(lightCt);
            }
        } else
            lightOff.setColorTransform(ct);

        DisplayObject displayObject = groundLightMask;
        if (displayObject != null) {
            // The ground mask shows only at night and never on the Valentine date; it still shows
            // while the egg replaces the lamp.
            displayObject.setVisible(night ? !notableDate : false);
        }
    }
}
