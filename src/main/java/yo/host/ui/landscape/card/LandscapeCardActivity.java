/*
 * Hosts the landscape card screen. The activity sets its layout and supplies a
 * LandscapeCardFragment whose arguments are the extras of the launching intent.
 */
package yo.host.ui.landscape.card;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import yo.app.R;
import yo.host.Host;
import yo.lib.android.YoActivity;

/** Activity that shows detailed information about a landscape.
 */
public final class LandscapeCardActivity extends YoActivity {
    public LandscapeCardActivity() {
        super(Host.geti().activity, R.id.fragment_container);
    }

    @Override
    public Fragment createFragment(Bundle savedInstanceState) {
        return buildFragment(savedInstanceState);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_card_activity);
    }


    /**
     * The intent extras are passed over unchanged, so the launching intent must carry the "item"
     * parcelable that the fragment requires.
     */
    protected LandscapeCardFragment buildFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();

        Intent intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
}
