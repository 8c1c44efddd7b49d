package stub.ads;

/**
 * Stands in for the ad service: no ads are shown.
 */
public final class Ads {
    public boolean isEnabled() {
        return false;
    }
}
