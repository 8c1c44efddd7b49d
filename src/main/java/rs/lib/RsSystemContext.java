package rs.lib;

import rs.lib.android.MainThreadController;

/**
 * The app-wide system context. The Host fills it when the app starts.
 */
public final class RsSystemContext {
    private static final RsSystemContext instance = new RsSystemContext();

    /**
     * Runs work on the main thread; see MainThreadController.
     */
    public MainThreadController mainThreadController;

    public static RsSystemContext geti() {
        return instance;
    }
}
