/*
 * Records which child tile params were registered under each parent tile. The key is a string
 * built from x, y, zoom, time moment and api code. Two maps share that key, one leading to the
 * child list and one back to the parent params object; addChild fills both and removeParent
 * empties both. Every public method is synchronized on the tree, so the two maps change together.
 * findParent scans the parents linearly and returns the one whose list it finds holding the child
 * first, in map iteration order.
 */
package rs.weather.radar.tile.cache2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rs.weather.radar.tile.TileParams;

/**
 * Map that holds the genealogy tree of the tiles, each parent can have n children
 */
public final class TileTree {

    /**
     * A child list holds no duplicates by equals, because addChild checks contains before adding.
     */
    private final Map<String, ArrayList<TileParams>> parentToChildren = new HashMap<>();
    private final Map<String, TileParams> keyToParent = new HashMap<>();

    public final synchronized List<TileParams> getChildren(TileParams parent) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");

        // Returns null for a parent that was never added or has been removed. The returned list is
        // the stored one, so changes made through it change the tree.
        return parentToChildren.get(Companion.keyOf(COMPANION, parent));
    }

    public final synchronized void addChild(TileParams parent, TileParams child) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        Intrinsics.checkParameterIsNotNull(child, "child");

        final String parentKey = Companion.keyOf(COMPANION, parent);

        ArrayList<TileParams> list = parentToChildren.get(parentKey);

        if (list == null) list = new ArrayList<>();

        // A child that is already present leaves both maps untouched. Otherwise the list and
        // parent are put again, which registers a new list and repeats the same mapping for an
        // existing one.
        if (!list.contains(child)) {

            list.add(child);
            parentToChildren.put(parentKey, list);
            keyToParent.put(parentKey, parent);
        }
    }

    public final synchronized TileParams findParent(TileParams child) {

        TileParams ret = null;

        final Set<String> keys = parentToChildren.keySet();

        for (String key : keys) {

            final List<TileParams> list = parentToChildren.get(key);

            // addChild only ever stores non-null lists, and the keys come from the same map under
            // the lock, so this branch is not reached.
            if (list == null) {
                Intrinsics.throwNpe();
            }

            if (CollectionsKt.contains(list, child)) {

                ret = keyToParent.get(key);
                break;
            }
        }

        return ret;
    }

    public final synchronized void removeParent(TileParams parentTileParams) {

        Intrinsics.checkParameterIsNotNull(parentTileParams, "parent");

        final String key = Companion.keyOf(COMPANION, parentTileParams);

        parentToChildren.remove(key);
        keyToParent.remove(key);
    }

    public static final Companion COMPANION = new Companion(null);

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public static final String keyOf(Companion thiz, TileParams params) {
            return thiz.formatKey(params);
        }

        /**
         * Example: x=3, y=1, zoom 4 gives a key starting "x=3,y=1,z=4,", followed by the
         * timeMoment's toString and the api code as the layer.
         */
        private final String formatKey(TileParams params) {
            return "x=" + String.valueOf(params.getX()) + ',' +
                    "y=" + String.valueOf(params.getY()) + ',' +
                    "z=" + String.valueOf(params.getZoom()) + ',' +
                    "time=" + params.getTimeMoment().toString() + ',' +
                    "layer=" + String.valueOf(params.getApi().getCode());
        }

    }
}
