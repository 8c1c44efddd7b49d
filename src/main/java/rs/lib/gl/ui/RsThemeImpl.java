package rs.lib.gl.ui;

import rs.lib.Config;
import rs.lib.gl.display.font.FontStyle;

/**
 * The fonts of the app's GL UI, sized for the screen's scale when the theme is made.
 */
public class RsThemeImpl {
    public final FontStyle smallFontStyle = new FontStyle("regular", 12 * Config.scale);
    public final FontStyle mediumFontStyle = new FontStyle("regular", 16 * Config.scale);
    public final FontStyle largeFontStyle = new FontStyle("regular", 40 * Config.scale);
}
