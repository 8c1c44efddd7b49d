package yo.host.f.a;

import android.os.Bundle;

import rs.lib.RsSystemContext;

/**
 * The host's analytics events (the package's real name is unknown); they go to the analytics sink.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logRateClick() {
        RsSystemContext.geti().analytics.logEvent("rate_click", new Bundle());
    }
}
