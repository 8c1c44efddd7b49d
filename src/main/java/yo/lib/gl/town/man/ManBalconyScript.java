/*
 * Runs two profile walks and a stand as sub-scripts of the man. doStart walks to endX. The shared
 * onWalkFinish then turns him to the front and draws a stand time, and doTick counts it down. At
 * the end of the stand doTick sets myIsBack and walks back to startX, so that walk's finish ends
 * the script. A myStandTime of -1 means he is not standing.
 */
package yo.lib.gl.town.man;

import rs.lib.Range;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.RandomUtil;
import yo.lib.gl.town.creature.ArmatureBody;
import yo.lib.gl.town.creature.ProfileWalkScript;

/**
 * A man out on a balcony: he walks from startX to endX, stands there facing the street for a
 * while (STAND_RANGE, ms), walks back to startX and goes in.
 */
public class ManBalconyScript extends ManScript {
    private static final Range STAND_RANGE = new Range(3000, 10000);

    public int startX;
    public int endX;
    private boolean myIsBack;
    private long myStandTime = -1;

    private final EventListener<Event> onWalkFinish = e -> {
        Task walk = ((TaskEvent) e).task;
        // The listener unhooks itself from each walk, so each walk reports to it once.
        walk.onFinishSignal.remove(this.onWalkFinish);
        // A cancelled walk, or a script no longer running, leads to nothing more.
        if (walk.isCancelled() || !isRunning()) return;
        if (myIsBack) {
            finish();
            return;
        }
        myMan.getManBody().selectArmature(ArmatureBody.FRONT);
        myStandTime = (long) RandomUtil.randomInRange(STAND_RANGE);
    };

    public ManBalconyScript(Man man) {
        super(man);
    }

    @Override
    protected void doStart() {
        walkTo(endX);
    }

    @Override
    protected void doTick(long ms) {
        if (myStandTime == -1) return;
        myStandTime -= ms;
        // Strictly below zero: a stand of 32 ms with 16 ms ticks needs a third tick before he
        // turns back.
        if (myStandTime < 0) {
            myStandTime = -1;
            myIsBack = true;
            walkTo(startX);
        }
    }

    private void walkTo(float x) {
        ProfileWalkScript walk = new ProfileWalkScript(myMan);
        walk.checkTargetOnTick = true;
        walk.setTargetX(x);
        walk.onFinishSignal.add(onWalkFinish);
        runSubScript(walk);
    }
}
