package yo.skyeraser.ui.anim;

import android.view.View;

/**
 * Draws the eye to a view: it grows a little and back.
 */
public class HintAnimation {
    private final View view;

    public HintAnimation(View view) {
        this.view = view;
    }

    public void start() {
        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(300));
    }
}
