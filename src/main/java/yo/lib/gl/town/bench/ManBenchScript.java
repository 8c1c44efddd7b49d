/*
 * Walks a man through one bench visit: an optional short standing phase, sitting with random
 * posture changes, then standing up and finishing. Countdown timers, each -1 when idle, are
 * decremented in doTick. A timeout, bad weather lasting the enough timer, or a tap calls
 * requestStandExit, which after EXIT_STAND_RANGE sets an exit flag. doFinish releases the seat
 * and, unless cancelled, hands the man to the bench's exitHandler.
 */
package yo.lib.gl.town.bench;

import rs.lib.IntRange;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.event.DeltaEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

public class ManBenchScript extends ManScript {
	
	// man will leave bench if exceeds this timer, e.g. it is raining for that long (in the range of millis)
	private static final IntRange ENOUGH_RANGE = new IntRange(2000, 10000);
	// man will leave bench if exceeded timer without external requests
	private static final IntRange TIMEOUT_RANGE = new IntRange(10000, 60000);
	// man will change his sit posture after timer, millis
	private static final IntRange CHANGE_POSTURE_RANGE = new IntRange(5000, 20000);
	// millis
	private static final IntRange EXIT_STAND_RANGE = new IntRange(200, 200);

	private BenchSeat mySeat;
	private BenchPart myBench;

	/**
	 * Set before start to skip the standing delay and sit at once.
	 */
	public boolean startSitting = false;
	
	private long myStandTimer = -1;
	private long myTimeoutTimer = -1;
	private long myEnoughTimer = -1;
	private long myChangePostureTimer = -1;
	private boolean myExitPending = false;
	// timer for request pending
	private float myExitStandTimer = -1;
	

	/**
	 * Only full or weather deltas can change the bench condition, so only those re-evaluate the
	 * enough timer.
	 */
	private EventListener onStageModelChange = (EventListener<Event>) e -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) e).delta;
		if (delta.all || delta.weather) {
			updateEnough();
		}
	};
	

	public ManBenchScript(BenchPart bench, BenchSeat seat) {
		super(seat.man);
		
		mySeat = seat;
		myBench = bench;
	}
	
	@Override
	protected void doStart() {
		// Removed again in doFinish.
		getMan().getStageModel().onChange.add(onStageModelChange);

		if (startSitting) {
			sit();
		} else {			
			stand();
		}
	}

	private void stand() {
		ManBody b = getMan().getManBody();
		b.selectArmature("Front");
		b.getCurrentArmature().getAnimation().gotoAndStop("default");
		// Stands for 250 ms of ticks before sit() is called.
		myStandTimer = 250;
	}

	private void sit() {
		Man man = getMan();
		ManBody b = man.getManBody();
		b.selectArmature("SitFront");
		// The posture index is drawn inclusively from 0 to sitFrontPostureCount and passed as a
		// frame label string.
		b.getCurrentArmature().getAnimation().gotoAndStop("" + RandomUtil.randomIntInclusive(0, b.sitFrontPostureCount));
		
		man.setWorldX(mySeat.getX());
		// World y is recovered from the bench's screen seat level at the bench depth.
		man.setWorldY(man.getProjector().unprojectY(myBench.seatScreenY, myBench.z));
		man.setWorldZ(myBench.z);
		man.setDirection(4);
		myTimeoutTimer = RandomUtil.randomIntInRange(TIMEOUT_RANGE);
		myChangePostureTimer = RandomUtil.randomIntInRange(CHANGE_POSTURE_RANGE);
		updateEnough();
	}
	
	@Override
	protected void doTap() {
		requestStandExit();
	}

	@Override
	protected void doFinish() {
		myMan.getStageModel().onChange.remove(onStageModelChange);
		if (!isCancelled() && myBench.exitHandler != null) {
			myBench.exitHandler.onExit(mySeat, myMan);
		}
		myBench.releaseSeat(mySeat);
	}

	@Override
	protected void doTick(long dt) {
		// Each timer counts down by dt and, once below zero, is reset to -1 before acting, so it
		// fires once; the posture timer instead rearms itself.
		if (myStandTimer != -1) {
			myStandTimer -= dt;
			if (myStandTimer < 0) {
				myStandTimer = -1;
				sit();
			}
		}
		if (myTimeoutTimer != -1) {
			myTimeoutTimer -= dt;
			if (myTimeoutTimer < 0) {
				myTimeoutTimer = -1;
				requestStandExit();
			}
		}
		if (myEnoughTimer != -1) {
			myEnoughTimer -= dt;
			if (myEnoughTimer < 0) {
				myEnoughTimer = -1;
				requestStandExit();
			}
		}
		if (myExitStandTimer != -1) {
			myExitStandTimer -= dt;
			if (myExitStandTimer < 0) {
				myExitStandTimer = -1;
				requestExit();
			}
		}
		if (myChangePostureTimer != -1) {
			myChangePostureTimer -= dt;
			if (myChangePostureTimer < 0) {
				myChangePostureTimer = RandomUtil.randomIntInRange(CHANGE_POSTURE_RANGE);
				changePosture();
			}
		}
		// Finishing waits until the man belongs to a street life; the flag stays set until then.
		if (myExitPending && myMan.getStreetLife() != null) {
			myExitPending = false;
			finish();
		}
	}

	private void requestStandExit() {
		// Stops posture changes so a new sit frame does not replace the standing armature.
		if (myChangePostureTimer != -1) {
			myChangePostureTimer = -1;
		}
		myMan.setWorldY(0);
		ManBody b = myMan.getManBody();
		b.selectArmature("Front");
		myExitStandTimer = RandomUtil.randomIntInRange(EXIT_STAND_RANGE);
	}
	
	private void requestExit() {
		myExitPending = true;
	}
	
	private void changePosture() {
		ManBody b = myMan.getManBody();
		b.getCurrentArmature().getAnimation().gotoAndStop("" + RandomUtil.randomIntInclusive(0, b.sitFrontPostureCount));
	}
	
	private void updateEnough() {
		boolean good = myBench.isGoodCondition();
		// Returns early when the timer already matches the condition: good with no timer running,
		// or bad with one running, so an ongoing countdown is not restarted.
		if (good == (myEnoughTimer == -1)) {
			// no changes
			return;
		}
		
		if (good) {
			myEnoughTimer = -1;
		} else {
			myEnoughTimer = RandomUtil.randomIntInRange(ENOUGH_RANGE);
		}
	}
}
