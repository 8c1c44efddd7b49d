package yo.host.ui.landscape.viewmodel.state;

/**
 * Where to scroll: the item of the category, and first the category itself when scrollCategory,
 * to the middle of the screen when center.
 */
public class ScrollState {
    public boolean scrollCategory;
    public int categoryIndex;
    public boolean center;
    public int itemIndex;

    @Override
    public String toString() {
        return "category " + categoryIndex + ", item " + itemIndex;
    }
}
