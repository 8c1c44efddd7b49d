/*
 * Shows one display object inside a parent for a while: doStart puts it at a random x and at y1
 * and adds it, then doTick moves it to y2 over inTime, holds it there for a random 2–60 s, brings
 * it back over outTime and calls finish, after which doFinish removes it. setMc must be called
 * before the script starts.
 */
package yo.lib.gl.town.house.window;

import rs.lib.Range;
import rs.lib.gl.box.BoxBounds;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.script.Script;
import rs.lib.util.RandomUtil;

public class CatSillScript extends Script {

	private static String[] tapSoundNames = new String[] { "cat-01" };

	private DisplayObject myMc;
	public Range DELAY_RANGE = new Range(2000F, 60000F);
	public float left = 0;
	public float right = 100;
	public float inTime = 100;
	public float outTime = 100;
	private float delayTime = 0;
	public float y1 = 0;
	public float y2 = 0;
	private float myTime = 0;
	private DisplayObjectContainer myParent;
	public String tapSoundName = null;
	
	public CatSillScript(DisplayObjectContainer parent) {
		super();
		myParent = parent;
	}

	protected void doStart() {
		myTime = 0;
		tapSoundName = RandomUtil.randomString(tapSoundNames);
		delayTime = RandomUtil.randomInRange(DELAY_RANGE);
		// A margin of a quarter of the object's width on each side keeps it inside left..right;
		// with width 40 and 0..100, x falls in 10..90.
		float left = this.left + BoxBounds.getWidth(myMc)/4;
		float right = this.right - BoxBounds.getWidth(myMc)/4;
		myMc.setX(RandomUtil.randomBetween(left, right));
		myMc.setY(y1);
		myParent.addChild(myMc);
	}

	protected void doFinish() {
		if (!myParent.isDisposed()) myParent.removeChild(myMc);
	}

	protected void doPlay(boolean value) {
		super.doPlay(value);
	}

	protected void doTick(long step) {
		// With inTime 100, a time of 50 gives localTime −50 and a fraction of 0.5, halfway from y1
		// to y2.
		float time = myTime += step;
		float localTime = time - inTime;
		if (localTime < 0) {
			myMc.setY(y1 + (y2 - y1)*(localTime/inTime + 1));
			return;
		}
		localTime -= delayTime;
		if (localTime < 0) {
			myMc.setY(y2);
			return;
		}
		localTime -= outTime;
		if (localTime < 0) {
			myMc.setY(y2 + (y1 - y2)*(localTime/outTime + 1));
			return;
		}
		finish();
	}

	public void setMc(DisplayObject value) {
		myMc = value;
	}

	public DisplayObject getMc() {
		return myMc;
	}
}
