package yo.host.ui.landscape.viewmodel;

/**
 * Whether the action mode of the selected landscape is on. The action mode's controller sets it
 * false when the user closes the action mode.
 */
public class ActionModeModel {
    public final ObservableValue<Boolean> state = new ObservableValue<>();
}
