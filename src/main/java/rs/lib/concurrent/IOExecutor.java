package rs.lib.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's file-IO thread. Its one thread runs the work in submission order, so a write and a
 * later read of the same file never overlap.
 */
public final class IOExecutor {
    private static final IOExecutor instance = new IOExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "IOExecutor");
        thread.setDaemon(true);
        return thread;
    });

    private IOExecutor() {
    }

    public static IOExecutor geti() {
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }
}
