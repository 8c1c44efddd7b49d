package dragonBones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.Texture;
import rs.lib.pixi.Sprite;

/**
 * Stands in for the dragonBones runtime's armature (a skeleton animation), which no registry
 * serves: it has a name, a display container with one solid shape per bone, and an animation
 * clock. The animation that plays loops every LOOP_TIME seconds of advanced time (at its time
 * scale) and dispatches "loopComplete" at the end of each loop; the bones do not move.
 */
public class Armature {
    public static final float LOOP_TIME = 1;
    public static final String LOOP_COMPLETE = "loopComplete";

    public final String name;
    private final DisplayObjectContainer display = new DisplayObjectContainer();
    private final Animation animation = new Animation();
    private final HashMap<String, Bone> bones = new HashMap<>();
    private final HashMap<String, List<EventListener<Event>>> listeners = new HashMap<>();
    private float loopTime;

    public Armature(String name, List<String> boneNames, float boneWidth, float boneHeight) {
        this.name = name;
        display.name = name;
        for (String boneName : boneNames) {
            Sprite shape = new Sprite(new Texture(new Rectangle(0, 0, boneWidth, boneHeight)));
            shape.name = boneName;
            shape.setX(-boneWidth / 2);
            shape.setY(-boneHeight);
            display.addChild(shape);
            bones.put(boneName, new Bone(shape));
        }
    }

    public DisplayObjectContainer getDisplay() {
        return display;
    }

    public Animation getAnimation() {
        return animation;
    }

    /**
     * Null for a bone the armature does not have.
     */
    public Bone findBone(String name) {
        return bones.get(name);
    }

    public void addEventListener(String type, EventListener<Event> listener) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
    }

    public void removeEventListener(String type, EventListener<Event> listener) {
        List<EventListener<Event>> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void advanceTime(float seconds) {
        if (!animation.playing) {
            return;
        }
        loopTime += seconds * animation.timeScale;
        while (loopTime >= LOOP_TIME) {
            loopTime -= LOOP_TIME;
            List<EventListener<Event>> list = listeners.get(LOOP_COMPLETE);
            if (list != null) {
                for (EventListener<Event> listener : new ArrayList<>(list)) {
                    listener.onEvent(new Event(LOOP_COMPLETE));
                }
            }
        }
    }

    /**
     * The animation state: whether it plays, and its time scale.
     */
    public class Animation {
        public float timeScale = 1;
        private boolean playing;

        public void gotoAndPlay(String name) {
            playing = true;
            loopTime = 0;
        }

        /**
         * Stops at the frame with this name; the bones do not move.
         */
        public void gotoAndStop(String name) {
            playing = false;
        }
    }

    /**
     * A bone and the display object it moves.
     */
    public static class Bone {
        private final Object display;

        Bone(Object display) {
            this.display = display;
        }

        public Object getDisplay() {
            return display;
        }
    }
}
