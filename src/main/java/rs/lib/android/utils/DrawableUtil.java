package rs.lib.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawables tinted with one colour. Each is a mutated copy, so the tint does not reach other users
 * of the resource.
 */
public final class DrawableUtil {
    private DrawableUtil() {
    }

    public static Drawable getColoredDrawable(Context context, int drawableId, int argb) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId)).mutate();
        DrawableCompat.setTint(drawable, argb);
        return drawable;
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int colorId) {
        return getColoredDrawable(context, drawableId, ContextCompat.getColor(context, colorId));
    }
}
