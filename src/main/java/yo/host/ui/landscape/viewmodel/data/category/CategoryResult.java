package yo.host.ui.landscape.viewmodel.data.category;

/**
 * What a load of one category's items brought: changed (the row shows other items now), empty
 * (the category is gone), hasHighlighted (an item asks to be shown); none of these: the items
 * were loaded into the row.
 */
public class CategoryResult {
    public final String categoryId;
    public boolean changed;
    public boolean empty;
    public boolean hasHighlighted;
    public boolean loading;

    public CategoryResult(String categoryId) {
        this.categoryId = categoryId;
    }
}
