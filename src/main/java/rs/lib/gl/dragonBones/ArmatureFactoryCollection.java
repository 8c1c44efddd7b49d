package rs.lib.gl.dragonBones;

import java.util.HashMap;

import dragonBones.ArmatureFactory;
import rs.lib.gl.sprite.SpriteTree;

/**
 * The armature factories of a set of skeleton files, by file name, and the sprite tree that
 * holds the images of their bones.
 */
public class ArmatureFactoryCollection {
    private final HashMap<String, ArmatureFactory> factories = new HashMap<>();
    private SpriteTree spriteTree;

    void put(String name, ArmatureFactory factory) {
        factories.put(name, factory);
    }

    public ArmatureFactory getFactory(String name) {
        return factories.get(name);
    }

    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    public void setSpriteTree(SpriteTree value) {
        spriteTree = value;
    }
}
