package yo.host.ui.landscape.holders;

import android.view.View;

/**
 * A landscape cell of a category's list.
 */
public abstract class ItemViewHolder extends BaseCategoryViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(int position, LandscapeViewItem category, LandscapeItem item);
}
