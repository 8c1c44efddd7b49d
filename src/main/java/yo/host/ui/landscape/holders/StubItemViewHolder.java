package yo.host.ui.landscape.holders;

import android.view.View;

/**
 * An empty cell that holds the place of a landscape still loading.
 */
public class StubItemViewHolder extends ItemViewHolder {
    public StubItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(int position, LandscapeViewItem category, LandscapeItem item) {
    }
}
