package rs.lib.mp.thread;

import rs.lib.deferrer.Controller;

/**
 * Where the controller of the app's background model thread is kept. It stays null while the
 * model lives on the main thread, which is the case in this app.
 */
public final class Dispatcher {
    public static Controller backgroundController;

    private Dispatcher() {
    }
}
