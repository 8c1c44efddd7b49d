package rs.lib.sound;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the sound engine's pool of short sounds, which plays them through the device's
 * audio: the host here has none. Its sounds play nothing; the names of those played are kept,
 * oldest first, for a host that reports what would be heard.
 */
public class SoundPool {
    public final List<String> played = new ArrayList<>();

    /**
     * The sound with this name ("yolib/door_open-01"), to be panned, set in volume and played.
     */
    public Sound getSound(String name) {
        return new Sound(name);
    }

    /**
     * pan from -1 (left) to 1 (right), volume from 0 to 1.
     */
    public class Sound {
        public final String name;
        public float pan;
        public float volume = 1;

        Sound(String name) {
            this.name = name;
        }

        public void play() {
            played.add(name);
        }
    }
}
