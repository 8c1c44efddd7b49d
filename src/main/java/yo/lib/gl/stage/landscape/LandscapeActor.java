/*
 * Wraps a display object for landscape content and makes it follow its view's stage model. When
 * added, it copies the model's play state, listens for play changes and takes the model's ticker.
 * When removed, it stops playing, drops the listener and clears the ticker. The stage model and
 * weather accessors return null when there is no view, while getVectorScale and play-change
 * handling throw instead.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.gl.dob.Dob;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.weather.model.MomentWeather;

public class LandscapeActor extends Dob {
    public LandscapeView landscapeView;
    private final EventListener<Event> onStagePlayChange;

    public LandscapeActor(LandscapeView landscapeView, DisplayObject dob) {
        super(dob);
        this.landscapeView = landscapeView;
        this.onStagePlayChange = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // A play change that arrives after disposal is ignored instead of touching a
                // disposed object.
                if (LandscapeActor.this.isDisposed()) {
                    return;
                }
                LandscapeActor.this.handleStagePlayChange();
            }
        };
    }

    public final YoStageModel getStageModel() {
        LandscapeView view = this.landscapeView;
        return view != null ? view.getStageModel() : null;
    }

    public final float getVectorScale() {
        LandscapeView view = this.landscapeView;
        if (view == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return view.getVectorScale();
    }

    @Override
    protected void doAdded() {
        super.doAdded();
        LandscapeView view = this.landscapeView;
        if (view != null) {
            YoStageModel stageModel = view.getStageModel();
            // The current play state is copied before listening, so the actor matches the model
            // even if no change event follows.
            setPlay(stageModel.isPlay());
            stageModel.onPlayChange.add(this.onStagePlayChange);
            setTicker(stageModel.ticker);
        }
    }

    @Override
    protected void doRemoved() throws Throwable {
        LandscapeView view = this.landscapeView;
        if (view != null) {
            // Play is switched off and the ticker cleared on removal, so a removed actor stops
            // running while the stage model plays on.
            setPlay(false);
            view.getStageModel().onPlayChange.remove(this.onStagePlayChange);
            setTicker(null);
        }
        super.doRemoved();
    }

    public MomentWeather getWeather() {
        LandscapeView view = this.landscapeView;
        if (view != null) {
            return view.getStageModel().getWeather();
        }
        return null;
    }

    private final void handleStagePlayChange() {
        LandscapeView view = this.landscapeView;
        if (view == null) {
            throw new IllegalStateException("Required value was null.");
        }
        setPlay(view.getStageModel().isPlay());
    }
}
