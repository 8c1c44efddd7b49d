package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.viewmodel.LandscapeViewModel;
import yo.lib.android.YoActivity;

/**
 * Hosts the LandscapeOrganizerFragment, whose arguments are the intent's extras (see
 * LandscapeSource). The landscape opened there goes back to the caller: RESULT_OK, its id as the
 * data and as "landscapeId", and its "categoryId". A landscape file that another app hands over
 * (ACTION_VIEW) is imported first.
 */
public class LandscapeOrganizerActivity extends YoActivity {
    public LandscapeOrganizerActivity() {
        super(Host.geti().activity, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_organizer_activity);
    }

    @Override
    public Fragment createFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment fragment = new LandscapeOrganizerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (!(fragment instanceof LandscapeOrganizerFragment)) {
            return;
        }
        LandscapeViewModel vm = ViewModelProviders.of(fragment).get(LandscapeViewModel.class);
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            getIntent().setAction(null);
            vm.importLandscape(getIntent().getData());
        }
        vm.getOpenedItem().observe(this, item -> {
            Intent data = new Intent();
            data.setData(Uri.parse(item.landscapeId));
            data.putExtra("landscapeId", item.landscapeId);
            data.putExtra("categoryId", item.categoryId);
            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }
}
