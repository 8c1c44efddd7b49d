package rs.lib.sound;

/**
 * Stands in for the sound engine's looping sound (an engine's hum), which the host here cannot
 * play: it only keeps whether it plays.
 */
public class SoundLoop {
    private boolean play;
    private boolean autoPlay;

    public void setPlay(boolean value) {
        play = value;
    }

    public void setAutoPlay(boolean value) {
        autoPlay = value;
    }

    public void dispose() {
        play = false;
    }
}
