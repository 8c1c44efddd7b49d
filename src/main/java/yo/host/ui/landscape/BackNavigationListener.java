package yo.host.ui.landscape;

import android.app.Activity;
import android.view.View;

/**
 * The toolbar's up arrow: goes back, as the back key does.
 */
public class BackNavigationListener implements View.OnClickListener {
    private final Activity activity;

    public BackNavigationListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
