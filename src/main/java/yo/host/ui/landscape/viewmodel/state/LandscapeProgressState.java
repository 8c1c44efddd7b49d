/*
 * The view model's progress value; cancelling sets a new invisible state.
 */
package yo.host.ui.landscape.viewmodel.state;

public class LandscapeProgressState {
    /**
     * A long job has started; it can be cancelled.
     */
    public static final LandscapeProgressState STARTED = new LandscapeProgressState(true);
    public static final LandscapeProgressState FINISHED = new LandscapeProgressState(false);

    static {
        STARTED.cancelable = true;
    }

    public final boolean isVisible;
    public boolean cancelable;
    public CharSequence text;

    public LandscapeProgressState(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
