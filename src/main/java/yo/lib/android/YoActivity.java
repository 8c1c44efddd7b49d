package yo.lib.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * An activity that shows one fragment, which createFragment makes, in the view
 * fragmentContainerId of the content that doCreate sets. Before that it runs the host's start, so
 * the app's model is there however the activity was started. The back key goes to the fragment
 * first, when it is a YoFragment.
 */
public abstract class YoActivity extends AppCompatActivity {
    private final Runnable hostStart;
    private final int fragmentContainerId;

    public YoActivity(Runnable hostStart, int fragmentContainerId) {
        this.hostStart = hostStart;
        this.fragmentContainerId = fragmentContainerId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostStart.run();
        doCreate(savedInstanceState);
        // After a restart the fragment manager has put the fragment back already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(fragmentContainerId, createFragment(savedInstanceState)).commit();
        }
    }

    /**
     * Sets the content.
     */
    protected void doCreate(Bundle savedInstanceState) {
    }

    public abstract Fragment createFragment(Bundle savedInstanceState);

    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(fragmentContainerId);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragment();
        if (fragment instanceof YoFragment && ((YoFragment) fragment).doBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
