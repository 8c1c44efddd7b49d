package dragonBones;

import java.util.List;

/**
 * Stands in for the dragonBones runtime's armature factory, which builds the armatures of one
 * skeleton file; it knows their names and the names of their bones, and builds them at its scale
 * with a solid shape of the bone size for each bone. includePivot asks for armatures placed at
 * their pivot.
 */
public class ArmatureFactory {
    public boolean includePivot;
    private final List<String> armatureNames;
    private final List<String> boneNames;
    private final float scale;
    private final float boneWidth;
    private final float boneHeight;

    public ArmatureFactory(List<String> armatureNames, List<String> boneNames, float scale, float boneWidth, float boneHeight) {
        this.armatureNames = armatureNames;
        this.boneNames = boneNames;
        this.scale = scale;
        this.boneWidth = boneWidth;
        this.boneHeight = boneHeight;
    }

    /**
     * Null for a name the skeleton file does not have.
     */
    public Armature buildArmature(String name) {
        if (!armatureNames.contains(name)) {
            return null;
        }
        Armature armature = new Armature(name, boneNames, boneWidth, boneHeight);
        armature.getDisplay().setScaleX(scale);
        armature.getDisplay().setScaleY(scale);
        return armature;
    }
}
