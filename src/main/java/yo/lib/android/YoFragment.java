package yo.lib.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The app's fragments: they make their view in doCreateView (null leaves the activity's content
 * to them, found through findView), their title is the activity's title, and the do* hooks are
 * their part of destroy, pause and the back key.
 */
public class YoFragment extends Fragment {
    private String name;
    private String title;

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return doCreateView(inflater, container, savedInstanceState);
    }

    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    /**
     * The intent of the activity.
     */
    public Intent getIntent() {
        return requireActivity().getIntent();
    }

    /**
     * A view of the fragment's view or, while there is none, of the activity's content.
     */
    public View findView(int id) {
        View view = getView();
        return view != null ? view.findViewById(id) : requireActivity().findViewById(id);
    }

    @Override
    public void onPause() {
        doPause();
        super.onPause();
    }

    public void doPause() {
    }

    @Override
    public void onDestroy() {
        doDestroy();
        super.onDestroy();
    }

    public void doDestroy() {
    }

    /**
     * True when the fragment took the back key.
     */
    public boolean doBackPressed() {
        return false;
    }
}
