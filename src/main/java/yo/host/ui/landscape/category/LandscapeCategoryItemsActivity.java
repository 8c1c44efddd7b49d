/*
 * Hosts the category items screen. The base activity gets the host activity and the fragment
 * container id, doCreate only sets the layout, and createFragment builds a
 * LandscapeCategoryItemsFragment whose arguments are this activity's intent extras. The caller's
 * extras therefore reach the fragment unchanged.
 */
package yo.host.ui.landscape.category;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import yo.app.R;
import yo.host.Host;
import yo.lib.android.YoActivity;

public final class LandscapeCategoryItemsActivity extends YoActivity {
    public LandscapeCategoryItemsActivity() {
        super(Host.geti().activity, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_category_items_activity);
    }

    @Override
    public Fragment createFragment(Bundle bundle) {
        return createItemsFragment(bundle);
    }

    protected LandscapeCategoryItemsFragment createItemsFragment(Bundle bundle) {
        LandscapeCategoryItemsFragment fragment = new LandscapeCategoryItemsFragment();
        Intent intent = getIntent();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
}
