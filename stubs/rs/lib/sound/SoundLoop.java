package rs.lib.sound;

/**
 * Stands in for the sound engine's looping sound (an engine's hum), which the host here cannot
 * play: it plays nothing.
 */
public class SoundLoop {
    public void setPlay(boolean value) {
    }

    public void setAutoPlay(boolean value) {
    }

    public void dispose() {
    }
}
