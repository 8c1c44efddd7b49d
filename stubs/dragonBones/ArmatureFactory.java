package dragonBones;

import java.util.List;

/**
 * Stands in for the dragonBones runtime's armature factory, which builds the armatures of one
 * skeleton file; it knows their names. includePivot asks for armatures placed at their pivot.
 */
public class ArmatureFactory {
    public boolean includePivot;
    private final List<String> armatureNames;

    public ArmatureFactory(List<String> armatureNames) {
        this.armatureNames = armatureNames;
    }

    /**
     * Null for a name the skeleton file does not have.
     */
    public Armature buildArmature(String name) {
        return armatureNames.contains(name) ? new Armature(name) : null;
    }
}
