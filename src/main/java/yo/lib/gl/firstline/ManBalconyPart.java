/*
 * Runs the balcony scene: a timer waits a random delay, then a random man from the town's street
 * life is placed on the balcony and plays a ManBalconyScript. When that script finishes, the man
 * is disposed and the next wait begins. Only one man is out at a time, tracked in balconyMan. The
 * timer exists from doStart, waits are scheduled from doAttach, and doDetach cancels the wait and
 * removes any man.
 */
package yo.lib.gl.firstline;

import rs.lib.Range;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.script.Script;
import rs.lib.script.TimerScript;
import rs.lib.util.GeneralUtil;
import rs.lib.util.RandomUtil;
import yo.lib.gl.landscape.town.TownLandscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBalconyScript;
import yo.lib.gl.town.street.StreetLife;

public class ManBalconyPart extends LandscapePart {
	private static Range spawnDelayRange = new Range(1000, 600000);
	private Man balconyMan;
	private TimerScript timer;
	private Task.FinishCallback onTimerFinish = (e) -> onTimerFinished((Script) e.task);

	public ManBalconyPart() {
		super();
	}

	@Override
	protected void doStart() {
		timer = new TimerScript();
		timer.setTicker(stageModel.ticker);
		timer.onFinishCallback = onTimerFinish;
	}

	@Override
	protected void doDispose() {
		// The timer is only created in doStart, so without this check it would be null here.
		if (!isStarted) {
			return;
		}
		timer.onFinishCallback = null;
		timer = null;
	}

	@Override
	protected void doAttach() {
		scheduleSpawn();
	}

	@Override
	protected void doDetach() {
		if (timer.isRunning()) {
			timer.cancel();
		}
		if (balconyMan != null) {
			balconyMan.dispose();
			balconyMan = null;
		}
	}

	private void scheduleSpawn() {
		// Schedules only while no man is out; right after a spawn this cancels instead, and the
		// next wait starts from finishListener once the script ends.
		boolean scheduleSpawn = StreetLife.SPAWN_MEN && balconyMan == null && isPlay() && isAttached;
		if (scheduleSpawn) {
			if (timer.isRunning()) {
				timer.cancel();
			}
			// The drawn delay, anywhere from 1000 to 600000, is cast to long, dropping any
			// fraction.
			timer.setDelay((long) RandomUtil.randomInRange(spawnDelayRange));
			timer.setPlay(true);
			timer.start();
		} else {
			if (timer.isRunning()) {
				timer.cancel();
			}
		}
	}

	private void onTimerFinished(Script event) {
		if (event.isCancelled()) {
			return;
		}
		spawnMan();
		scheduleSpawn();
	}

	@Override
	protected boolean doSpecialEvent(String event) {
		// Event "r" spawns at once without touching the timer; if the timer fires while that man
		// is still out, spawnMan only logs and returns.
		if (GeneralUtil.equalsNullSafe(event, "r")) {
			onSpecialSpawn();
			return true;
		}

		return false;
	}

	private void onSpecialSpawn() {
		spawnMan();
	}

	private void spawnMan() {
		if (balconyMan != null) {
			rs.lib.Log.log("Balcony.spawn(), Balcony is busy");
			return;
		}
		float vectorScale = getVectorScale();
		Man man = pickRandomMan();
		// Positions scale with the vector scale: at scale 2 the man starts at x 80, y 418, and the
		// script walks him to x 20.
		int startX = (int) (40 * vectorScale);
		man.setProjector(null);
		man.setScreenX(startX);
		man.setScreenY(209 * vectorScale);
		man.setScale((float) (man.getScale() * 0.9));
		man.setZOrderUpdateEnabled(false);
		getContentContainer().addChildAt(man, 0);

		balconyMan = man;
		ManBalconyScript script = new ManBalconyScript(man);
		script.startX = startX;
		script.endX = (int) (10 * vectorScale);
		script.onFinishSignal.add(finishListener);
		man.runScript(script);
	}

	private EventListener finishListener = new EventListener() {

		@Override
		public void onEvent(Object event) {
			handleFinish((Event) event);
		}

		public void handleFinish(Event e) {
			((TaskEvent) e).getTarget().onFinishSignal.remove(finishListener);
			if (!balconyMan.isDisposed()) {
				balconyMan.dispose();
			}
			balconyMan = null;
			scheduleSpawn();
		}

	};

	private Man pickRandomMan() {
		TownLandscape landscape = (TownLandscape) getLandscape();
		return landscape.getStreetLife().getMenController().randomise(1);
	}
}
