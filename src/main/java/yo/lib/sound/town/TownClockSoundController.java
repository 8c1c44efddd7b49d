package yo.lib.sound.town;

import rs.lib.sound.SoundManager;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The sounds of a town clock, through the stage's sound manager while the clock plays.
 */
public class TownClockSoundController {
    private SoundManager mySoundManager;
    private YoStageModel myStageModel;
    private boolean myIsPlay;

    public TownClockSoundController(SoundManager soundManager, YoStageModel stageModel) {
        mySoundManager = soundManager;
        myStageModel = stageModel;
    }

    public void setPlay(boolean value) {
        myIsPlay = value;
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void dispose() {
        myIsPlay = false;
        mySoundManager = null;
        myStageModel = null;
    }
}
