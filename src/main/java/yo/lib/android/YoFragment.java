package yo.lib.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A fragment of the app. Its view comes from doCreateView; a fragment that makes no view of its
 * own works on its activity's views, which findView looks up.
 */
public abstract class YoFragment extends Fragment {
    private String name;

    /**
     * The fragment's name, for the log.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return doCreateView(inflater, container, savedInstanceState);
    }

    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * The intent that started the activity.
     */
    public Intent getIntent() {
        return requireActivity().getIntent();
    }

    public View findView(int id) {
        return requireActivity().findViewById(id);
    }

    @Override
    public String toString() {
        return name == null ? super.toString() : name;
    }
}
