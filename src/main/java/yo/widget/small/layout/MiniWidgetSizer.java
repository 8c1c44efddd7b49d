package yo.widget.small.layout;

import android.content.Context;

import rs.lib.android.ui.DisplayUtil;
import rs.lib.RsSystemContext;

import yo.app.R;
import yo.widget.clock.layout.TextWidthMeasurer;

/**
 * Computes the temperature size to fit different screen sizes.
 * Ex. fit the temperature to the available space by reducing the text size
 */
public class MiniWidgetSizer {

    public String text;

    public int availableSize;

    private int scaledSize;

    private Context context;
    private final TextWidthMeasurer textMeasurer;

    public MiniWidgetSizer() {
        context = RsSystemContext.geti().getContext();
        textMeasurer = new TextWidthMeasurer(context);
    }

    public void computeLayout() {

        int maxSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);

        // Zero or negative means the width is unknown.
        if (availableSize <= 0) {
            // no available size known, use the maximum font size
            scaledSize= DisplayUtil.toScaledSize(context, maxSize);
            return;
        }

        int valueSize, iconSize, margin;

        margin              = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        iconSize            = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_icon_size);
        textMeasurer.textSize  = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        valueSize           = textMeasurer.measureWidth(text);

        // have to shrink the text?
        int guessedWidth = margin + iconSize + margin + valueSize + margin;
        // The estimate uses three margins, the icon and the text width at the maximum font size.
        if (guessedWidth > availableSize) {

            // reduce the text size
            int minSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_min_font_size);

            int userNeedToScale = Math.abs(availableSize - guessedWidth);
            // Shrinks the font by the overflow plus one extra margin, but never below the minimum
            // size. Example: max 40, width 120, available 100 and margin 8 give 40 - (20 + 8) =
            // 12.
            textMeasurer.textSize = Math.max(textMeasurer.textSize - (userNeedToScale + margin), minSize);
        }

        scaledSize = DisplayUtil.toScaledSize(context, textMeasurer.textSize);
    }

    /**
     * Returns 0 until computeLayout has run.
     */
    public int getScaledSize() {
        return scaledSize;
    }

}
