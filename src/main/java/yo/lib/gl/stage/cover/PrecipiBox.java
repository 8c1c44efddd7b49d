/*
 * Keeps one drop container in step with the stage model's weather and the box's size, and moves it
 * while the content plays. update() runs when the box is put on a stage, on each layout and on a
 * stage model change that touches the weather; it rebuilds the drops only when visibility, mode or
 * count no longer match. fall() is driven by the ticker listener, which is attached only between
 * play and pause.
 */
package yo.lib.gl.stage.cover;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.Texture;
import rs.lib.event.DeltaEvent;
import rs.lib.gl.box.LayoutContainer;
import rs.lib.pixi.Sprite;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * The rain, snow or hail in front of a landscape, as the stage model's weather has it. The box
 * is visible while the weather has precipitation; it then holds a container named after the mode
 * ("rain", "snow", "hail") of drops, more the heavier it falls (light 40, regular 80, heavy 160),
 * which fall across the box on the stage model's ticks while the content plays.
 */
public class PrecipiBox extends LayoutContainer {
    private static final float DROP_SPEED = 0.6f;

    private final YoStageModel stageModel;
    private DisplayObjectContainer drops;

    /**
     * A delta with neither weather nor all set leaves the drops as they are.
     */
    private final EventListener<Event> onStageModelChange = e -> {
        YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) e).delta;
        if (delta.all || delta.weather) update();
    };

    private final EventListener<Event> onTick;

    public PrecipiBox(YoStage stage) {
        stageModel = stage.getStageModel();
        // Made here rather than at the field, because the lambda reads stageModel, a final field
        // that is only assigned in this constructor.
        onTick = e -> fall(stageModel.ticker.deltaMs);
        name = "precipiBox";
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        stageModel.onChange.add(onStageModelChange);
        update();
    }

    @Override
    protected void doStageRemoved() {
        // Removed here, so a box off the stage no longer rebuilds its drops on weather changes.
        stageModel.onChange.remove(onStageModelChange);
        super.doStageRemoved();
    }

    @Override
    protected void doContentPlay(boolean isPlay) {
        if (isPlay) {
            // The drops move only while this tick listener is attached, so they stand still while
            // the content is paused.
            stageModel.ticker.onTick.add(onTick);
        } else {
            stageModel.ticker.onTick.remove(onTick);
        }
    }

    @Override
    protected void doLayout() {
        update();
    }

    private void update() {
        MomentWeather weather = stageModel.getWeather();
        Precipitation precipitation = weather.sky.precipitation;
        boolean show = weather.have && precipitation.isPrecipitation();
        setVisible(show);
        // Any intensity other than "heavy" or "light", null included, gives the regular 80 drops.
        int count = "heavy".equals(precipitation.intensity) ? 160 : "light".equals(precipitation.intensity) ? 40 : 80;
        // For example, light rain turning heavy changes the count from 40 to 160, and rain turning
        // to snow changes the mode, so either change drops the old container.
        if (drops != null && (!show || !precipitation.mode.equals(drops.name) || drops.getChildren().size() != count)) {
            removeChild(drops);
            drops.dispose();
            drops = null;
        }
        // With a NaN width the drops would get NaN positions, so building waits for a later
        // update, such as the next doLayout.
        if (!show || drops != null || Float.isNaN(getWidth())) {
            return;
        }
        drops = new DisplayObjectContainer();
        drops.name = precipitation.mode;
        for (int i = 0; i < count; i++) {
            Sprite drop = new Sprite(new Texture(new Rectangle(0, 0, 2, precipitation.isRain() ? 12 : 4)));
            // Random starting points spread the drops over the whole box, so they do not fall as
            // one row.
            drop.setX((float) Math.random() * getWidth());
            drop.setY((float) Math.random() * getHeight());
            drops.addChild(drop);
        }
        addChild(drops);
    }

    private void fall(long deltaMs) {
        if (drops == null) return;
        for (int i = 0; i < drops.getChildren().size(); i++) {
            Sprite drop = (Sprite) drops.getChildAt(i);
            // At 0.6 px per ms, a 16 ms tick moves a drop 9.6 px; in a box 600 high, a drop at 595
            // reaches 604.6 and wraps to 4.6, keeping its overshoot.
            float y = drop.getY() + deltaMs * DROP_SPEED;
            drop.setY(y > getHeight() ? y - getHeight() : y);
        }
    }
}
