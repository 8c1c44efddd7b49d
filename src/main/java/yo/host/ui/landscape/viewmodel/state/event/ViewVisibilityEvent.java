/*
 * Top section visibility; each init call sets it to hidden.
 */
package yo.host.ui.landscape.viewmodel.state.event;

public class ViewVisibilityEvent {
    public final boolean visible;

    public ViewVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
