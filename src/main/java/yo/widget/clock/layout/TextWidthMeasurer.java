package yo.widget.clock.layout;

import android.content.Context;
import android.graphics.Paint;

/**
 * The width in pixels of a text drawn at textSize pixels.
 */
public class TextWidthMeasurer {
    public int textSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextWidthMeasurer(Context context) {
    }

    public int measureWidth(String text) {
        paint.setTextSize(textSize);
        return (int) Math.ceil(paint.measureText(text));
    }
}
