package dragonBones;

import rs.lib.display.DisplayObjectContainer;

/**
 * Stands in for the dragonBones runtime's armature (a skeleton animation), which no registry
 * serves: it has a name and a display container, and no bones, so nothing moves.
 */
public class Armature {
    public final String name;
    public final DisplayObjectContainer display = new DisplayObjectContainer();

    public Armature(String name) {
        this.name = name;
        display.name = name;
    }
}
