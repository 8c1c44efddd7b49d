package yo.host.ui.landscape.holders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import yo.app.R;
import yo.host.Host;

/**
 * A landscape cell: its thumbnail and name, a frame when it is selected, the cell activated when
 * it is highlighted, and a key on a paid landscape while the full version is not owned. Taps go
 * to the listener.
 */
public class LandscapeViewHolder extends ItemViewHolder {
    private final ItemListener listener;
    private final ImageView image;
    private final View selection;
    private final TextView name;
    private final ImageView key;

    public LandscapeViewHolder(View itemView) {
        this(itemView, null);
    }

    public LandscapeViewHolder(View itemView, ItemListener listener) {
        super(itemView);
        this.listener = listener;
        image = itemView.findViewById(R.id.image);
        selection = itemView.findViewById(R.id.selector);
        name = itemView.findViewById(R.id.title);
        key = itemView.findViewById(R.id.key);
    }

    public void setKeyIcon(Drawable icon) {
        key.setImageDrawable(icon);
    }

    @Override
    public void bind(int position, LandscapeViewItem category, LandscapeItem item) {
        name.setText(item.name);
        selection.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        itemView.setActivated(item.highlighted);
        boolean locked = item.paid && !Host.geti().getModel().getLicenseManager().isLicensed();
        key.setVisibility(locked ? View.VISIBLE : View.GONE);
        listener.loadThumbnail(position, item, image);
        itemView.setOnClickListener(v -> listener.onItemClick(getAdapterPosition(), item));
        itemView.setOnLongClickListener(v -> listener.onItemLongClick(getAdapterPosition(), item));
    }
}
