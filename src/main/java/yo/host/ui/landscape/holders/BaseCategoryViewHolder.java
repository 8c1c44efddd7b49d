package yo.host.ui.landscape.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseCategoryViewHolder extends RecyclerView.ViewHolder {
    public BaseCategoryViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The view type the adapter made this holder for.
     */
    public int getViewType() {
        return getItemViewType();
    }
}
