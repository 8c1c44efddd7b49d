package yo.skyeraser.ui.anim;

import android.view.View;

/**
 * Short view animations.
 */
public final class ViewAnimator {
    private static final long DURATION_MS = 200;

    private ViewAnimator() {
    }

    /**
     * Fades the view out, then makes it GONE with its alpha back, ready to be shown again.
     */
    public static void hide(View view) {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> {
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
        });
    }
}
