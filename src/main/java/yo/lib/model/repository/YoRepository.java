/*
 * Gives app-wide access to one AppdataRepository through a single YoRepository instance.
 */
package yo.lib.model.repository;

import yo.lib.model.appdata.AppdataRepository;

/**
 * The app's stores of data.
 */
public final class YoRepository {
    /**
     * Built when the class loads, so geti() never returns null.
     */
    private static final YoRepository instance = new YoRepository();
    private final AppdataRepository appDataRepository = new AppdataRepository();

    private YoRepository() {
    }

    public static YoRepository geti() {
        return instance;
    }

    public AppdataRepository getAppDataRepository() {
        return appDataRepository;
    }
}
