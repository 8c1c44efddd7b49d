/*
 * Mirrors the stage model's along-screen wind speed into speed and dispatches onChange only when
 * that value changes. setStageModel moves the listener from the old model to the new one and reads
 * the wind at once. After that, only deltas flagged all or weather re-read it. dispose detaches by
 * setting the model to null. play is only stored.
 */
package yo.lib.gl.stage.util;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.event.Signal;
import rs.lib.event.DeltaEvent;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The wind that moves a landscape's light things (lanterns, leaves): the stage model's wind along
 * the screen (m/s, positive to the right). onChange is dispatched when it changes.
 */
public class DynamicWindModel {
    public final Signal<Event> onChange = new Signal<>();
    private YoStageModel stageModel;
    private boolean play;
    private float speed;

    private final EventListener<Event> onStageModelChange = e -> {
        YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) e).delta;
        // Other deltas leave the wind as it is, so they cause no read.
        if (delta.all || delta.weather) update();
    };

    public YoStageModel getStageModel() {
        return stageModel;
    }

    public void setStageModel(YoStageModel value) {
        if (stageModel != null) {
            stageModel.onChange.remove(onStageModelChange);
        }
        stageModel = value;
        if (value != null) {
            value.onChange.add(onStageModelChange);
            // Syncs speed with the new model straight away rather than waiting for its next
            // weather change.
            update();
        }
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        play = value;
    }

    public float getSpeed() {
        return speed;
    }

    public void dispose() {
        setStageModel(null);
    }

    /**
     * Reads stageModel without a null check. It is reached only from setStageModel after a
     * non-null assignment, or from the listener attached to that model.
     */
    private void update() {
        float value = stageModel.getWindSpeed2d();
        // Exact float comparison: a wind of 2.5 followed by 2.5 again dispatches nothing.
        if (value == speed) return;
        speed = value;
        onChange.dispatch(null);
    }
}
