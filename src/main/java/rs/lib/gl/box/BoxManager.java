/*
 * Batches layout validation for a stage. LayoutContainer.invalidate calls scheduleValidation,
 * which collects containers in a pending set and requests a deferred action. When that action runs
 * on the main thread, validateTask takes the whole set and, for each remaining entry, climbs to
 * its topmost LayoutContainer ancestor and validates that subtree top-down, removing every
 * container it reaches from the set. Containers invalidated during the pass go into a fresh set
 * and a later run. A pass is capped at 200 walks, and any leftovers are rescheduled.
 */
package rs.lib.gl.box;

import java.util.HashSet;
import rs.lib.Log;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.mp.stage.component.StageComponent;
import rs.lib.action.DeferredAction;

public class BoxManager extends StageComponent{

    /**
     * Containers waiting for validation, or null when nothing is pending. Because it is a set,
     * scheduling the same container twice before a pass keeps one entry.
     */
    private HashSet<LayoutContainer> pendingBoxes;
    /**
     * Created by the first scheduleValidation and reused after that; dispose releases it.
     */
    private DeferredAction ticker;
    private Runnable validateTask = new Runnable() {
        @Override
        public void run() {

            if(!BoxManager.this.getStage().getThreadController().isMainThread()) {
                throw new RuntimeException("Bad thread");
            } else if(BoxManager.this.pendingBoxes == null) {
                return;
            } else {
                // The set is detached before any validation. Invalidate calls made by layout code
                // during this pass then land in a new set and request another run, instead of
                // changing the set being drained.
                HashSet<LayoutContainer> list = BoxManager.this.pendingBoxes;
                BoxManager.this.pendingBoxes = null;
                int count = 0;
                int selfMaxIterations = 200;
                int startCount = list.size();

                while(!list.isEmpty()) {
                    // Any pending container starts a walk. It is removed here and again inside
                    // validateSubtree, so the set shrinks on every iteration.
                    LayoutContainer control = list.iterator().next();
                    list.remove(control);
                    // Starting from the root rather than the entry lets parents validate before
                    // their children in one top-down walk.
                    LayoutContainer root = BoxManager.this.findRootBox(control);
                    BoxManager.this.validateSubtree(list, root);
                    --selfMaxIterations;
                    ++count;
                    if(count > startCount + 30) {
                        Log.error("RsBoxManager.validateAllControls(), too many iterations, count=" + count + ", startCount=" + startCount);
                    }

                    // After 200 walks the rest go back through scheduleValidation, which puts them
                    // in the new pending set and requests another run instead of continuing this
                    // one.
                    if(selfMaxIterations == 0) {
                        Log.warning("RsBoxManager.validateAllBoxes(), infinite loop, after " + 200 + " attempts, terminated");
                        for(LayoutContainer box : list) {
                            BoxManager.this.scheduleValidation(box);
                        }
                        break;
                    }
                }

            }
        }
    };

    public BoxManager(Stage stage) {
        super(stage);
    }

    @Override
    public void dispose() {
        if(this.ticker != null) {
            this.ticker.dispose();
            this.ticker = null;
        }
    }

    /**
     * Climbs parent links while they are LayoutContainers and returns the highest one reached; a
     * parent that is null or not a LayoutContainer ends the climb. For stage > plain container > A
     * > B > C, where A, B and C are boxes, all three give A.
     */
    private LayoutContainer findRootBox(LayoutContainer control) {
        LayoutContainer result = control;
        DisplayObjectContainer current = control;

        while(current != null) {
            current = current.parent;
            if(!(current instanceof LayoutContainer)) {
                return result;
            }

            result = (LayoutContainer)current;
        }

        return result;
    }

    /**
     * Removes the container from the pending set, then validates it only if it is not disposed, is
     * content-visible and is on a stage, and recurses into LayoutContainer children in child
     * order. A skipped container's children are skipped too. Children that are not
     * LayoutContainers are not descended into, so boxes below them stay pending for their own
     * walk.
     */
    private void validateSubtree(HashSet<LayoutContainer> list, LayoutContainer control) {
        list.remove(control);
        if(control.isDisposed()) {
            return;
        } else if(!control.myIsContentVisible) {
            return;
        } else if(control.getStage() == null) {
            return;
        } else {
            control.validate();
            int count = control.getChildren().size();

            for(int i = 0; i < count; ++i) {
                DisplayObject child = control.getChildAt(i);
                if(child instanceof LayoutContainer){
                    validateSubtree(list, (LayoutContainer)child);
                }
            }
        }
    }

    /**
     * Must run on the main thread, which validateTask also enforces. The deferred action and the
     * set are created lazily; repeated calls before the run only add to the set and request again.
     */
    public void scheduleValidation(LayoutContainer display) {
        (this.getStage()).getThreadController().assertMainThread();
        if(this.ticker == null) {
            this.ticker = new DeferredAction(this.validateTask, "RsBoxManager.validateAllBoxes()");
        }

        if(this.pendingBoxes == null) {
            this.pendingBoxes = new HashSet<>();
        }

        this.pendingBoxes.add(display);
        this.ticker.request();
    }
}
