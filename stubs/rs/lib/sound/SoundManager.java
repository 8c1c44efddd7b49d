package rs.lib.sound;

/**
 * Stands in for the app's sound engine, which plays the landscape's sounds through the device's
 * audio; the host here has none, and its callers only hold it (the sounds play from SoundPool).
 */
public class SoundManager {
}
