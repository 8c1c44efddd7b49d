package rs.lib.sound;

/**
 * Stands in for the app's sound engine, which plays the landscape's sounds through the device's
 * audio; the host here has none, and nothing in the landscapes of the build plays a sound yet.
 */
public class SoundManager {
}
