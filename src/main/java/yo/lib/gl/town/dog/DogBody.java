/*
 * Builds dog armatures and mirrors each one horizontally. For the Profile armature it also tints
 * BodyAll and twelve other bones with a color taken from a shared table of two styles. The first
 * body constructed fills that table, and every later body reuses it. randomise must run before the
 * Profile armature is built, or the joints receive the unset color -1.
 */
package yo.lib.gl.town.dog;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.ArmatureBody;

public class DogBody extends ArmatureBody {
	public static final String SIT = "Sit";
	private static final int WHITE = 0;
	private static DogStyle[] ourStyles;
	public static final String[] ARMATURE_NAMES;
	private static int STYLE_COUNT = 0;
	private static final int BLACK;
	
	
	static {
		
		String[] strings = {"Profile"};
		ARMATURE_NAMES = strings;
		
		// Style indices are handed out in order: WHITE is 0, this increment makes STYLE_COUNT 1,
		// so BLACK is 0 + 1 = 1, and the next increment leaves STYLE_COUNT at 2, the table size.
		STYLE_COUNT++;
		BLACK = WHITE + STYLE_COUNT;
		STYLE_COUNT++;
	}
	
	/**
	 * -1 means no color has been chosen yet; randomise only fills it in that state, so later calls
	 * keep the first pick.
	 */
	public int color = -1;
	



public DogBody (Dog dog, ArmatureFactory dragonBonesFactory) {
	super(dog, dragonBonesFactory);
	if (ourStyles == null) {
		ourStyles =new DogStyle[STYLE_COUNT];
		ourStyles[WHITE] = new DogStyle(0xEEEEEE);
		ourStyles[BLACK] = new DogStyle(0x303030);
	}
}


@Override
public Armature buildArmature (String armatureName) {
	Armature a = myArmatureFactory.buildArmature(armatureName);
	DisplayObjectContainer c = a.getDisplay();
	// Negating the current scale flips the display horizontally but keeps its size, e.g. 0.35
	// becomes -0.35.
	c.setScaleX(-1 * c.getScaleX());
	if (armatureName == "Profile") 
		updateProfile(a);
	return a;
}

private void updateProfile(Armature a) {
	updateProfileJoint(a,"BodyAll");	
	updateProfileJoint(a,"L11");	
	updateProfileJoint(a,"L12");	
	updateProfileJoint(a,"L13");	
	updateProfileJoint(a,"L21");	
	updateProfileJoint(a,"L22");	
	updateProfileJoint(a,"L23");	
	updateProfileJoint(a,"L31");	
	updateProfileJoint(a,"L32");	
	updateProfileJoint(a,"L33");	
	updateProfileJoint(a,"L41");	
	updateProfileJoint(a,"L42");	
	updateProfileJoint(a,"L43");	
}

private void updateProfileJoint(Armature a, String boneName) {
	// Each listed bone must exist, because its display is read without a null check.
	DisplayObject bodyDob = (DisplayObject) a.findBone(boneName).getDisplay();
	bodyDob.setColorLight(color);
}

private void updateStaticPose(Armature a) {
	DisplayObject bodyDob = (DisplayObject) a.findBone("body").getDisplay();
}

public void randomise() {
	// Each call draws a style, but the color changes only on the first call.
	DogStyle style = (DogStyle)RandomUtil.randomElement(ourStyles);
	if (color == -1) color = style.color;
}

}
