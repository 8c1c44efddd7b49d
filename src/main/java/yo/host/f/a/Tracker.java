package yo.host.f.a;

import android.os.Bundle;

import rs.lib.RsSystemContext;

/**
 * The host's event tracker (the package's real name is unknown): each logEvent() goes to the
 * analytics sink.
 */
public final class Tracker {
    public static final Tracker shared = new Tracker();

    private Tracker() {
    }

    public void logEvent() {
        RsSystemContext.geti().analytics.logEvent("track", new Bundle());
    }
}
