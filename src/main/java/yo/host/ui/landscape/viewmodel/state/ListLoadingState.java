/*
 * The view model makes one anew from each showcase load result; both flags false means that load
 * neither runs nor failed.
 */
package yo.host.ui.landscape.viewmodel.state;

/**
 * Whether the categories still load, or failed to.
 */
public class ListLoadingState {
    private final boolean loading;
    private final boolean error;

    public ListLoadingState(boolean loading, boolean error) {
        this.loading = loading;
        this.error = error;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isError() {
        return error;
    }
}
