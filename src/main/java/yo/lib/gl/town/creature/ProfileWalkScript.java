/*
 * Walks a creature sideways using its Profile armature and walk animation. Each tick moves world x
 * by xSpeed times the elapsed milliseconds and, when targetSpeed is set, eases the speed toward
 * it. An optional target x ends the walk: once the creature passes it, the script places the
 * creature on the target and finishes. The check runs at each animation loop, or at each tick when
 * checkTargetOnTick is set.
 */
package yo.lib.gl.town.creature;

import dragonBones.Armature;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;

public class ProfileWalkScript extends CreatureScript {
	private Armature myArmature;
	public boolean checkTargetOnTick = false;
	private float myTargetX = Float.NaN;
	
	public ProfileWalkScript (Creature creature) {
		super(creature);
	}
	
	@Override
	protected void doStart () {
		myCreature.getBody().setAnimationName(ArmatureBody.WALK_ANIMATION);
		myArmature = myCreature.getBody().selectArmature(ArmatureBody.PROFILE);
		if (!Float.isNaN(myTargetX)) {
			// Direction 2 moves toward larger x and 1 toward smaller, which is what checkTargetX
			// expects.
			int d = myTargetX > myCreature.getWorldX() ? 2 : 1;
			myCreature.setDirection(d);
		}
		myCreature.updateXSpeed();
		myCreature.getBody().startAnimation();
		myCreature.getBody().setPlay(isPlay());
		myArmature.addEventListener("loopComplete", onLoopComplete);
	}
	
	@Override
	protected void doFinish () {
		// The listener is removed even on cancel; the body stops only on a normal finish.
		myArmature.removeEventListener("loopComplete", onLoopComplete);
		if (isCancelled()) return;
		myCreature.getBody().setPlay(false);
	}
	
	private EventListener onLoopComplete = (EventListener<Event>) event -> {
			// controlPoint or onStep may end the script, so myIsRunning is checked after each one.
			myCreature.controlPoint();
			if (!myIsRunning) return;
			onStep();
			if (!myIsRunning) return;
	};

	private void onStep () {
		if (checkTargetOnTick) return;
		checkTargetX();
	}
	
	private void checkTargetX () {
		if (Float.isNaN(myTargetX)) return;
		if (myCreature.getDirection() == 1) {
			if (myCreature.getWorldX() < myTargetX) {
				myCreature.setWorldX(myTargetX);
				finish();
			}
		}
		else {
			if (myCreature.getWorldX() > myTargetX) {
				myCreature.setWorldX(myTargetX);
				finish();
			}
		}
	}
	
	@Override
	protected void doTick (long timeMs) {
		// xSpeed is per millisecond: 0.05 over 16 ms adds 0.8.
		myCreature.setWorldX(myCreature.getWorldX() + myCreature.xSpeed * timeMs);
		if (!Float.isNaN(myCreature.targetSpeed)) {
			float ac = myCreature.getSpeed() < myCreature.targetSpeed ? myCreature.acceleration : -myCreature.acceleration;
			float d = ac * timeMs;
			// A positive product means the step still falls short of the target. Example: speed 1,
			// target 2, acceleration 0.001 and 100 ms give d = 0.1; 2 - 1.1 is above 0, so speed
			// becomes 1.1. A step that would pass the target sets the speed to the target instead.
			if ((myCreature.targetSpeed - (myCreature.getSpeed() + d)) * d > 0) {
				myCreature.setSpeed(myCreature.getSpeed() + d);
			} else {
				myCreature.setSpeed(myCreature.targetSpeed);
				myCreature.targetSpeed = Float.NaN;
			}
			myCreature.updateXSpeed();
		}
		if (checkTargetOnTick) checkTargetX();
	}

	@Override
	protected void doPlay (boolean value) {
		// Play changes can arrive after dispose, when the creature's body is already null.
		if (myCreature.isDisposed()) return;
		myCreature.getBody().setPlay(value);
	}

	public void setTargetX (float value) {
		myTargetX = value;
	}
	
}
