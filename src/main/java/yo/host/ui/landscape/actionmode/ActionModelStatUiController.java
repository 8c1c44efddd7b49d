/*
 * Turns LandscapeItemEvent values into a support ActionMode on the activity and keeps a bound
 * ObservableValue in step with whether that mode is open. handle() opens, retitles or closes the
 * mode. The Callback builds the menu and passes taps to the locked event's onAction.
 * bindNetworkProgress() makes each progress change refresh the subtitle. bind() and
 * bindNetworkProgress() come before handle() for the state and subtitle to follow. dispose()
 * removes the listener, drops the state and closes any open mode.
 */
package yo.host.ui.landscape.actionmode;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import rs.lib.core.event.EventListener;
import rs.lib.dates.LocaleStrings;
import rs.lib.event.MutableValue;
import yo.host.ui.landscape.viewmodel.LandscapeViewModel;
import yo.host.ui.landscape.viewmodel.ObservableValue;
import yo.host.ui.landscape.viewmodel.state.LandscapeItemEvent;

/**
 * Shows the action mode of the landscape selected for actions: it starts when a locked item event
 * comes and ends with an unlocked one, or when the user closes it, which the bound state hears.
 * While network work runs, the action mode says so. Its menu offers the item's actions: Edit,
 * Properties and Share.
 */
public class ActionModelStatUiController {
    private final AppCompatActivity activity;
    private ObservableValue<Boolean> state;
    private MutableValue<Boolean> networkProgress;
    /**
     * Kept in a field so that dispose() removes the same listener instance that
     * bindNetworkProgress() added.
     */
    private final EventListener<Boolean> progressListener = busy -> updateSubtitle();
    private ActionMode actionMode;
    private LandscapeItemEvent event;

    private final ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu item ids are the view model's request codes, so onActionItemClicked hands
            // them to onAction unchanged.
            menu.add(0, LandscapeViewModel.REQUEST_EDIT, 0, LocaleStrings.get("Edit")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, LandscapeViewModel.REQUEST_PROPERTIES, 0, LocaleStrings.get("Properties")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, LandscapeViewModel.REQUEST_SHARE, 0, LocaleStrings.get("Share")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the mode the menu did not change; it is built once in
            // onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // After an unlocked event the field is null, so a late tap is not handled here.
            if (event == null || event.onAction == null) {
                return false;
            }
            event.onAction.onEvent(item.getItemId());
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Also reached when the user closes the mode, so the bound state turns false then too,
            // and the next locked event opens a new mode.
            actionMode = null;
            if (state != null) {
                state.setValue(false);
            }
        }
    };

    public ActionModelStatUiController(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void bind(ObservableValue<Boolean> state) {
        this.state = state;
    }

    public void bindNetworkProgress(MutableValue<Boolean> progress) {
        networkProgress = progress;
        progress.add(progressListener);
    }

    public void handle(LandscapeItemEvent event) {
        // Only a locked event is kept for menu taps; an unlocked one clears it before the mode
        // closes.
        this.event = event.locked ? event : null;
        if (!event.locked) {
            if (actionMode != null) {
                actionMode.finish();
            }
            return;
        }
        // A locked event while the mode is open reuses that mode and only changes its title, so
        // the state is set to true once.
        if (actionMode == null) {
            actionMode = activity.startSupportActionMode(callback);
            if (state != null) {
                state.setValue(true);
            }
        }
        actionMode.setTitle(event.item.name);
        updateSubtitle();
    }

    private void updateSubtitle() {
        if (actionMode != null) {
            // A null progress value counts as not busy; a null subtitle removes the second line.
            boolean busy = networkProgress != null && Boolean.TRUE.equals(networkProgress.getValue());
            actionMode.setSubtitle(busy ? LocaleStrings.get("Please wait...") : null);
        }
    }

    public void dispose() {
        if (networkProgress != null) {
            networkProgress.remove(progressListener);
            networkProgress = null;
        }
        // Cleared before finishing the mode, so the destroy callback no longer writes to a state
        // owned by the caller.
        state = null;
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
