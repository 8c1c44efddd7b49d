package yo.host.ui.landscape.holders;

import android.view.View;

/**
 * The row of an ad banner. The ad service shows none, so the row stays empty; it only keeps the ad
 * unit it is bound to.
 */
public class BannerViewHolder extends BaseCategoryViewHolder {
    private String bannerId;

    public BannerViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(int position, LandscapeViewItem category) {
        bannerId = category.bannerId;
    }

    public void release() {
        bannerId = null;
    }

    public void recycle() {
        release();
    }
}
