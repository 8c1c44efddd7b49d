package stub.store;

/**
 * Stands in for the app store's billing service. Nothing can be bought here, so it always
 * answers that the full version is not purchased.
 */
public final class PlayStore {
    private static boolean fullVersionPurchased;

    private PlayStore() {
    }

    public static boolean isFullVersionPurchased() {
        return fullVersionPurchased;
    }
}
