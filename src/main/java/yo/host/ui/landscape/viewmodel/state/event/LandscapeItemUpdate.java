package yo.host.ui.landscape.viewmodel.state.event;

/**
 * A landscape at position of a category's list was changed (updated) or taken out (removed).
 */
public class LandscapeItemUpdate {
    public final String categoryId;
    public final int position;
    public boolean updated;
    public boolean removed;

    public LandscapeItemUpdate(String categoryId, int position) {
        this.categoryId = categoryId;
        this.position = position;
    }
}
