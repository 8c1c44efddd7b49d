/*
 * Keeps a man standing in a wait area until a random timeout ends or he is tapped, and then sends
 * him away along a street route. On start the man is turned to face front, frozen on his "default"
 * animation and added to the area. A ManWaitScript child then counts down. When that child
 * finishes without being cancelled, or the man is tapped, exit takes him out of the area. It then
 * builds a route from his current world position to a finish picked by the street's men
 * controller, and hands that route to the man.
 */
package yo.lib.gl.town.waitarea;

import dragonBones.Armature;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.StreetLocation;

public final class ManWaitAreaScript extends ManScript {
    
    private final WaitArea area;

    public ManWaitAreaScript(WaitArea area, Man man) {
        super(man);
        Intrinsics.checkNotNullParameter(area, "area");
        Intrinsics.checkNotNullParameter(man, "man");
        this.area = area;
    }

    public final WaitArea getArea() {
        return this.area;
    }

    @Override
    protected void doStart() {
        Man man = getMan();
        Intrinsics.checkNotNullExpressionValue(man, "man");
        ManBody manBody = man.getManBody();
        // The armature must be selected before getCurrentArmature, because the animation below is
        // taken from whichever armature is current.
        manBody.selectArmature("Front");
        Intrinsics.checkNotNullExpressionValue(manBody, "body");
        Armature currentArmature = manBody.getCurrentArmature();
        Intrinsics.checkNotNullExpressionValue(currentArmature, "body.currentArmature");
        currentArmature.getAnimation().gotoAndStop("default");
        WaitArea waitArea = this.area;
        Man man2 = getMan();
        Intrinsics.checkNotNullExpressionValue(man2, "man");
        waitArea.add(man2);
        Man man3 = getMan();
        Intrinsics.checkNotNullExpressionValue(man3, "man");
        ManWaitScript script = new ManWaitScript(man3);
        // The timeout is a whole number of seconds from 10 to 60, turned into milliseconds; a draw
        // of 37 gives 37000 ms.
        script.setTimeoutMs(RandomUtil.randomLongInclusive(10, 60) * 1000);
        script.onFinishSignal.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                TaskEvent event = (TaskEvent) e;
                if (event == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                Task task = event.task;
                Intrinsics.checkNotNullExpressionValue(task, "s");
                // Only a wait that ran to its end triggers exit; a cancelled wait leaves the man
                // where he is.
                if (task.isCancelled()) {
                    return;
                }
                exit();
            }
        });
        runSubScript(script);
    }

    @Override
    protected void doTap() {
        // A tap ends the wait at once, without waiting for the timer.
        exit();
    }

    private final void exit() {
        MenController menController = this.area.getStreetLife().getMenController();
        WaitArea waitArea = this.area;
        Man man = getMan();
        Intrinsics.checkNotNullExpressionValue(man, "man");
        // The man leaves the area's bookkeeping before his route is built.
        waitArea.remove(man);
        WaitAreaLocation waitAreaLocation = new WaitAreaLocation(this.area);
        // The route starts where the man actually stands, not at a fixed point of the area.
        waitAreaLocation.x = getMan().getWorldX();
        waitAreaLocation.z = getMan().getWorldZ();
        Man man2 = getMan();
        // The finish is chosen for this man and this start, and the router then links the two
        // locations.
        StreetLocation randomiseRouteFinish = menController.randomiseRouteFinish(man2, waitAreaLocation);
        Intrinsics.checkNotNullExpressionValue(menController, "menController");
        ArrayList<StreetLocation> buildRoute = menController.getRouter().buildRoute(waitAreaLocation, randomiseRouteFinish);
        Intrinsics.checkNotNullExpressionValue(buildRoute, "router.buildRoute(start, finish)");
        ManRouteScript manRouteScript = new ManRouteScript(getMan(), buildRoute);
        getMan().runScript(manRouteScript);
    }
}
