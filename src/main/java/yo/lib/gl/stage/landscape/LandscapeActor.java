package yo.lib.gl.stage.landscape;

import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.gl.dob.Dob;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Actor bound to a LandscapeView. Its play state and ticker follow the view's stage model while it
 * is added.
 */
public class LandscapeActor extends Dob {
    public LandscapeView landscapeView;
    private final EventListener<Event> onStagePlayChange;

    public LandscapeActor(LandscapeView landscapeView2, DisplayObject dob) {
        super(dob);
        this.landscapeView = landscapeView2;
        this.onStagePlayChange = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // Play changes that arrive after disposal are ignored.
                if (LandscapeActor.this.isDisposed()) {
                    return;
                }
                LandscapeActor.this.handleStagePlayChange();
            }
        };
    }

    public final YoStageModel getStageModel() {
        LandscapeView landscapeView2 = this.landscapeView;
        return landscapeView2 != null ? landscapeView2.getStageModel() : null;
    }

    /**
     * Unlike getStageModel(), this throws when there is no view instead of returning null.
     */
    public final float getVectorScale() {
        LandscapeView landscapeView2 = this.landscapeView;
        if (landscapeView2 == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return landscapeView2.getVectorScale();
    }

    @Override
    protected void doAdded() {
        super.doAdded();
        LandscapeView landscapeView2 = this.landscapeView;
        if (landscapeView2 != null) {
            YoStageModel stageModel = landscapeView2.getStageModel();
            setPlay(stageModel.isPlay());
            stageModel.onPlayChange.add(this.onStagePlayChange);
            setTicker(stageModel.ticker);
        }
    }

    @Override
    protected void doRemoved() throws Throwable {
        // Reverses doAdded() before the superclass call: it stops play, unsubscribes from play
        // changes and drops the ticker.
        LandscapeView landscapeView2 = this.landscapeView;
        if (landscapeView2 != null) {
            setPlay(false);
            landscapeView2.getStageModel().onPlayChange.remove(this.onStagePlayChange);
            setTicker(null);
        }
        super.doRemoved();
    }

    public MomentWeather getWeather() {
        LandscapeView landscapeView2 = this.landscapeView;
        if (landscapeView2 != null) {
            return landscapeView2.getStageModel().getWeather();
        }
        return null;
    }

    private final void handleStagePlayChange() {
        LandscapeView landscapeView2 = this.landscapeView;
        if (landscapeView2 == null) {
            throw new IllegalStateException("Required value was null.");
        }
        setPlay(landscapeView2.getStageModel().isPlay());
    }
}
