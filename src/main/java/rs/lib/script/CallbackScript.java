package rs.lib.script;

/**
 * Calls its callback when started, and finishes.
 */
public class CallbackScript extends Script {
    private final Runnable myCallback;

    public CallbackScript(Runnable callback) {
        myCallback = callback;
    }

    @Override
    protected void doStart() {
        myCallback.run();
        finish();
    }
}
