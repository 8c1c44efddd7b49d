package yo.lib.gl.stage;

import rs.lib.gl.box.LayoutContainer;
import rs.lib.gl.display.font.FontStyle;
import rs.lib.pixi.PixiRendererImpl;
import rs.lib.sound.SoundPool;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The app's scene on a stage: the box that holds a landscape and the HUD over it, with the
 * renderer that shows them and the stage model they show. Parallax (the land moving with the
 * device's tilt) is off: the host reads no tilt. No HUD covers the bottom of the landscape
 * (hudDisclosureY 0). mediumFontStyle is the stage theme's, once the scene is on a stage.
 */
public class YoStage extends LayoutContainer {
    public FontStyle mediumFontStyle;
    private final PixiRendererImpl renderer;
    private final YoStageModel stageModel;
    private final SoundPool soundPool = new SoundPool();

    public YoStage(PixiRendererImpl renderer, YoStageModel stageModel) {
        this.renderer = renderer;
        this.stageModel = stageModel;
        name = "yoStage";
    }

    public PixiRendererImpl getRenderer() {
        return renderer;
    }

    public YoStageModel getStageModel() {
        return stageModel;
    }

    /**
     * The short sounds of the landscape's actors and parts.
     */
    public SoundPool getSoundPool() {
        return soundPool;
    }

    public boolean isParallaxEnabled() {
        return false;
    }

    public int getHudDisclosureY() {
        return 0;
    }

    @Override
    protected void doStageAdded() {
        mediumFontStyle = getStage().getUiManager().theme.mediumFontStyle;
        super.doStageAdded();
    }
}
