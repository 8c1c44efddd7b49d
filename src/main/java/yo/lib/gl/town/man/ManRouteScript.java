package yo.lib.gl.town.man;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.script.Script;
import yo.lib.gl.town.creature.ProfileWalkScript;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

/**
 * Takes a man along a route: he appears at its start if it is a gate (stepping out of a door
 * takes STEP_OUT_MS), then walks in profile from place to place, his depth following his way
 * across, and at the finish he runs what the place has for him, or leaves the street.
 */
public class ManRouteScript extends ManScript {
    public static final long STEP_OUT_MS = 600;

    private final ArrayList<StreetLocation> myRoute;
    private int myIndex;
    private long myStepOutTime = -1;
    private float myFromX;
    private float myFromZ;
    private boolean myIsArrived;

    private final EventListener<Event> onWalkFinish = e -> {
        Task walk = ((TaskEvent) e).task;
        walk.onFinishSignal.remove(this.onWalkFinish);
        if (walk.isCancelled() || !isRunning()) return;
        arrive();
    };

    public ManRouteScript(Man man, ArrayList<StreetLocation> route) {
        super(man);
        myRoute = route;
    }

    @Override
    protected void doStart() {
        StreetLocation start = myRoute.get(0);
        if (start instanceof GateLocation) {
            ((GateLocation) start).selected(myMan);
        }
        myIndex = 0;
        if (!myMan.getStreetLife().isChild(myMan)) {
            // he is in a door
            myStepOutTime = STEP_OUT_MS;
            return;
        }
        walkNext();
    }

    @Override
    protected void doTick(long ms) {
        if (myStepOutTime != -1) {
            myStepOutTime -= ms;
            if (myStepOutTime < 0) {
                myStepOutTime = -1;
                stepOut();
            }
            return;
        }
        StreetLocation target = myRoute.get(myIndex);
        if (!Float.isNaN(target.z) && target.x != myFromX) {
            float phase = Math.max(0, Math.min(1, (myMan.getWorldX() - myFromX) / (target.x - myFromX)));
            myMan.setWorldZ(myFromZ + (target.z - myFromZ) * phase);
        }
    }

    @Override
    protected void doFinish() {
        // A man who gives up frees the places he held.
        if (myStepOutTime != -1) {
            myRoute.get(0).release();
        }
        if (!myIsArrived) {
            myRoute.get(myRoute.size() - 1).release();
        }
    }

    private void stepOut() {
        StreetLocation start = myRoute.get(0);
        start.release();
        StreetLife streetLife = myMan.getStreetLife();
        myMan.setWorldY(0);
        myMan.setWorldZ(start.z);
        myMan.setWorldX(start.x);
        myMan.setOutside(true);
        streetLife.addActor(myMan);
        walkNext();
    }

    private void walkNext() {
        myIndex++;
        StreetLocation target = myRoute.get(myIndex);
        myFromX = myMan.getWorldX();
        myFromZ = myMan.getWorldZ();
        ProfileWalkScript walk = new ProfileWalkScript(myMan);
        walk.checkTargetOnTick = true;
        walk.setTargetX(target.x);
        walk.onFinishSignal.add(onWalkFinish);
        runSubScript(walk);
    }

    private void arrive() {
        StreetLocation target = myRoute.get(myIndex);
        if (!Float.isNaN(target.z)) {
            myMan.setWorldZ(target.z);
        }
        if (myIndex < myRoute.size() - 1) {
            walkNext();
            return;
        }
        myIsArrived = true;
        target.release();
        Task enter = target.createEnterScript(myMan);
        if (enter == null) {
            // off the street
            finish();
            myMan.exited();
            return;
        }
        myMan.runScript((Script) enter);
    }
}
