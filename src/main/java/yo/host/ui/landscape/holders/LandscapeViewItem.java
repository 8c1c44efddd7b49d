package yo.host.ui.landscape.holders;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A category of the organizer: its landscapes and how its row shows them.
 */
public class LandscapeViewItem {
    /**
     * The categories that ViewItemRepository makes itself, in their order; showcase categories
     * come after them.
     */
    private static final List<String> ORDER = Arrays.asList("native", "random", "near", "author", "recent");

    public final String id;
    public final String name;
    public List<LandscapeItem> items = Collections.emptyList();
    public boolean isNew;
    public boolean selected;
    public boolean nearby;
    public boolean hasItems;
    public boolean needsPermission;
    /**
     * The category offers its actions (Add...).
     */
    public boolean actionVisible;
    public boolean containsSelected;
    public boolean loading;
    public boolean hidden;
    public String bannerId;
    /**
     * A row of place holders, before the category is known.
     */
    public boolean isStub;
    public boolean isAddable;
    public boolean isEditable;
    public boolean isRestorable;
    public boolean hasCreateLink;
    /**
     * 0: two rows of thumbnails; otherwise one.
     */
    public int layoutType = 1;

    public LandscapeViewItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The place of the category in the organizer.
     */
    public int getIndex() {
        int index = ORDER.indexOf(id);
        return index == -1 ? ORDER.size() : index;
    }
}
