package yo.host.ui.landscape.holders;

public final class LandscapeItemFactory {
    private LandscapeItemFactory() {
    }

    /**
     * An item that holds the place of one still loading.
     */
    public static LandscapeItem createPlaceholder(String categoryId, String id) {
        LandscapeItem item = new LandscapeItem(categoryId, id);
        item.isStub = true;
        return item;
    }
}
