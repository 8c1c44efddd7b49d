package rs.lib;

/**
 * The device's screen: dpi is its density in dots per inch (160 at density 1). The host that
 * shows the stage sets it.
 */
public final class DeviceProfile {
    public static float dpi = 160f;

    private DeviceProfile() {
    }
}
