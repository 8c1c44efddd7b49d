package rs.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.android.MainThreadController;
import rs.lib.core.AnalyticsLogger;
import rs.lib.time.TimeFormat;

/**
 * The app-wide system context. The Host fills it when the app starts.
 */
public final class RsSystemContext {
    private static final RsSystemContext instance = new RsSystemContext();

    /**
     * Runs work on the main thread; see MainThreadController.
     */
    public MainThreadController mainThreadController;

    /**
     * Where the app's analytics events go.
     */
    public final AnalyticsLogger analytics = AnalyticsLogger.instance;

    /**
     * The application context.
     */
    public Context context;

    /**
     * One background thread for work that must stay off the main thread, run in submission order.
     */
    public final ExecutorService workerQueue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RsSystemContext.workerQueue");
        thread.setDaemon(true);
        return thread;
    });

    public static RsSystemContext geti() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * A Handler on the main looper.
     */
    public Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * The clock format the device is set to, 24-hour or 12-hour.
     */
    public TimeFormat getTimeFormat() {
        return new TimeFormat(DateFormat.is24HourFormat(context));
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Throws IllegalStateException unless called on the main thread.
     */
    public void checkMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Not the main thread: " + Thread.currentThread().getName());
        }
    }

    public void assertMainThread() {
        checkMainThread();
    }

    /**
     * True when the active network is connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public boolean isOnline() {
        return isNetworkAvailable();
    }
}
