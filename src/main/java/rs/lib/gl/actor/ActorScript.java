package rs.lib.gl.actor;

import rs.lib.gl.dob.Dob;
import rs.lib.mp.task.TaskEvent;
import rs.lib.script.Script;

/**
 * A script that drives an actor, and may run one sub-script at a time: the sub-script gets this
 * script's ticks and play state, and is cancelled when this script ends.
 */
public class ActorScript extends Script {
    protected Dob myActor;
    protected Script mySubScript;
    protected boolean myIsRunning;

    public ActorScript(Dob actor) {
        myActor = actor;
    }

    /**
     * Cancels the sub-script that runs, then starts this one.
     */
    public void runSubScript(Script script) {
        cancelSubScript();
        mySubScript = script;
        script.setPlay(isPlay());
        script.start();
    }

    @Override
    public void start() {
        myIsRunning = true;
        super.start();
    }

    @Override
    public void tick(long ms) {
        super.tick(ms);
        Script sub = mySubScript;
        if (sub != null && isRunning() && isPlay()) {
            sub.tick(ms);
        }
    }

    @Override
    public void setPlay(boolean value) {
        super.setPlay(value);
        if (mySubScript != null) {
            mySubScript.setPlay(value);
        }
    }

    @Override
    protected void doFinish(TaskEvent e) {
        myIsRunning = false;
        cancelSubScript();
        super.doFinish(e);
    }

    private void cancelSubScript() {
        Script sub = mySubScript;
        mySubScript = null;
        if (sub != null && sub.isRunning()) {
            sub.cancel();
        }
    }
}
