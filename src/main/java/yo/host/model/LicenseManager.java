package yo.host.model;

import stub.store.PlayStore;

/**
 * Whether the user owns the full version, as the store answers.
 */
public class LicenseManager {
    public boolean isLicensed() {
        return PlayStore.isFullVersionPurchased();
    }
}
