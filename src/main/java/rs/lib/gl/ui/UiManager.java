package rs.lib.gl.ui;

import rs.lib.Config;

/**
 * What the UI components of a stage share: the theme and the screen density.
 */
public class UiManager {
    public final RsThemeImpl theme = new RsThemeImpl();

    public float getDensity() {
        return Config.scale;
    }
}
