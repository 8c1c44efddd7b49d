package yo.lib.model.appdata;

import java.util.HashMap;

import rs.lib.time.Time;

/**
 * The files the app downloads into its appdata folder, by relative path, and until when each is
 * kept: markFileUsage(path, maxAge) keeps it maxAge from now.
 */
public class AppdataRepository {
    /**
     * Thirty days.
     */
    public static final long LANDSCAPE_EXPIRATION_AGE_MS = 30L * 24 * 60 * 60 * 1000;

    private final HashMap<String, Long> expiryTimes = new HashMap<>();

    public synchronized void markFileUsage(String path, long maxAgeMs) {
        expiryTimes.put(path, Time.now() + maxAgeMs);
    }
}
