package yo.skyeraser.util;

public final class ThreadUtil {
    private ThreadUtil() {
    }

    /**
     * Sleeps; an interrupt ends the sleep early and is kept for the caller.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
