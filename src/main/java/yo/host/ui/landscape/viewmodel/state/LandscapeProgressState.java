package yo.host.ui.landscape.viewmodel.state;

public class LandscapeProgressState {
    public final boolean isVisible;
    public boolean cancelable;
    public CharSequence text;

    public LandscapeProgressState(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
