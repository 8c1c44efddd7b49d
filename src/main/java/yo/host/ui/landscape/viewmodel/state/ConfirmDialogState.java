/*
 * The view model shows the unlock dialog with true and hides it with false.
 */
package yo.host.ui.landscape.viewmodel.state;

public class ConfirmDialogState {
    public final boolean isVisible;
    public CharSequence message;

    public ConfirmDialogState(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
