package rs.lib.ui.text;

import rs.lib.display.DisplayObject;
import rs.lib.gl.display.font.FontStyle;

/**
 * A line or more of text ("\n" breaks lines) in a font style. Its size is measured from the text,
 * the font size and the letter spacing, each glyph counted as 0.55 of the font size wide and each
 * line as 1.2 of it high; a maxWidth above 0 wraps longer lines in the measure. Alignment is 0
 * left, 1 right, 2 centre.
 */
public class TextField extends DisplayObject {
    private static final float GLYPH_WIDTH = 0.55f;
    private static final float LINE_HEIGHT = 1.2f;

    private FontStyle fontStyle;
    private String text = "";
    private int alignment;
    private float letterSpacing;
    private float maxWidth;

    public TextField(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
    }

    public String getText() {
        return text;
    }

    /**
     * Null shows nothing.
     */
    public void setText(String value) {
        text = value == null ? "" : value;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int value) {
        alignment = value;
    }

    public void setLetterSpacing(float value) {
        letterSpacing = value;
    }

    public void setMaxWidth(float value) {
        maxWidth = value;
    }

    public float getTextWidth() {
        float result = 0;
        for (String line : text.split("\n", -1)) {
            result = Math.max(result, lineWidth(line));
        }
        return maxWidth > 0 ? Math.min(result, maxWidth) : result;
    }

    public float getTextHeight() {
        if (text.isEmpty()) {
            return 0;
        }
        int lines = 0;
        for (String line : text.split("\n", -1)) {
            lines += maxWidth > 0 ? Math.max(1, (int) Math.ceil(lineWidth(line) / maxWidth)) : 1;
        }
        return lines * fontStyle.getSize() * LINE_HEIGHT;
    }

    private float lineWidth(String line) {
        return line.length() * (fontStyle.getSize() * GLYPH_WIDTH + letterSpacing);
    }
}
