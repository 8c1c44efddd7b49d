package yo.host.ui.landscape.holders;

import android.widget.ImageView;

public interface ItemListener {
    void onItemClick(int index, LandscapeItem item);

    /**
     * True when the long press was taken.
     */
    boolean onItemLongClick(int index, LandscapeItem item);

    void loadThumbnail(int index, LandscapeItem item, ImageView thumbnail);
}
