package yo.host.ui.landscape.holders;

import android.view.View;

/**
 * The row shown while categories load.
 */
public class LoadingViewHolder extends BaseCategoryViewHolder {
    public LoadingViewHolder(View itemView) {
        super(itemView);
    }
}
