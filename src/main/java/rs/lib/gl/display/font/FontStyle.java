package rs.lib.gl.display.font;

/**
 * A font face at a size in pixels.
 */
public class FontStyle {
    private final String fontName;
    private final float size;

    public FontStyle(String fontName, float size) {
        this.fontName = fontName;
        this.size = size;
    }

    public String getFontName() {
        return fontName;
    }

    public float getSize() {
        return size;
    }
}
