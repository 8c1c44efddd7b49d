/*
 * Base body for creatures drawn as DragonBones armatures. It wraps the creature's container,
 * renamed "body", in a DisplayBody and keeps the armature factory. It also holds animation and
 * view names, plus static helpers that change a loaded armature's children by name: they keep or
 * remove each child and set a color or light color on the ones they keep.
 */
package yo.lib.gl.town.creature;

import dragonBones.ArmatureFactory;

import rs.lib.color.Hsl;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.body.DisplayBody;

public class ArmatureBody extends DisplayBody {

	public final static int UNDEF = -1;
	public final static int NO = 0;
	public final static int YES = 1;

	public static final String DEFAULT_ANIMATION = "default";
	public static final String WALK_ANIMATION = "walk";
	

	public static final String FRONT = "Front";
	public static final String BACK = "Back";
	public static final String PROFILE = "Profile";
	public static final String SIT_FRONT = "SitFront";

	public String skin = null;

	protected Hsl myTempHsl = new Hsl();
	
	public ArmatureBody (Creature creature, ArmatureFactory factory) {
		super(creature.getContainer());
		((DisplayObjectContainer)creature.getContainer()).name = "body";
		myArmatureFactory = factory;
	}
	
	
	/**
	 * Removes the named child only when value is false; a missing child or a true value leaves the
	 * container unchanged.
	 */
	protected static void updateChild (boolean value, DisplayObjectContainer c, String childName) {
		DisplayObject child = c.getChildByName(childName);
		if (child == null) return;
		if (value) return;
		c.removeChild(child);
	}

	/**
	 * An enabled child gets the color and is shown; a disabled one is removed outright, not
	 * hidden.
	 */
	protected static void childWithColor (boolean e, DisplayObjectContainer c, String name, int color) {
		DisplayObject child = c.getChildByName(name);
		if (child == null) return;
		if (e) {
			child.setColor(color);
			child.setVisible(true);
		}
		else {		
			c.removeChild(child);
		}
	}
	
	/**
	 * Works like childWithColor but sets the color through setColorLight.
	 */
	protected static void childWithLight (boolean e, DisplayObjectContainer c, String name, int color) {
		DisplayObject child = c.getChildByName(name);
		if (child == null) return;
		if (e) {
			child.setColorLight(color);
			child.setVisible(true);
		}
		else {		
			c.removeChild(child);
		}
	}
		
}
