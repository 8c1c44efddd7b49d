package rs.lib.sound;

/**
 * Stands in for the app's sound engine, which plays the landscape's sounds through the device's
 * audio; the host here has none. It holds the volume the stage model gives it and plays nothing.
 */
public class SoundManager {
    private float volume = 1f;

    public float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        volume = value;
    }
}
