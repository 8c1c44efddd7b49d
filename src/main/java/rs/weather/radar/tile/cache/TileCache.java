/*
 * Serves tile images as PNG bytes keyed by x, y and zoom. The first request for a key renders a
 * placeholder through TileRenderer and stores it, and later requests for that key get the stored
 * array until clear empties the map. Keys come from KeyBuilder through the shared COMPANION
 * instance, so equal coordinates always map to the same string key.
 */
package rs.weather.radar.tile.cache;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.map.tile.overlay.TileSource;
import rs.weather.radar.tile.image.TileRenderer;

public final class TileCache implements TileSource {

    public static final KeyBuilder COMPANION = new KeyBuilder(null);

    private final java.util.concurrent.ConcurrentHashMap<String, byte[]> cache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Retrieves the tile from cache, in case it's not exist yet, returns placeholder
     */
    @Override
    public byte[] getTile(int x, int y, int zoom) {
        final String key = KeyBuilder.keyOf(COMPANION, x, y, zoom);

        byte[] tile = cache.get(key);

        // get and put are separate calls, so two threads missing the same key at once may each
        // render a placeholder, and the later put is the one kept.
        if (tile == null) {
            tile = TileRenderer.INSTANCE.drawPlaceholder(x, y, zoom);
            cache.put(key, tile);
        }

        return tile;
    }

    public final void clear() {
        cache.clear();
    }

    public static final class KeyBuilder {

        private KeyBuilder() {
        }

        public KeyBuilder(DefaultConstructorMarker marker) {
            this();
        }

        public static final String keyOf(KeyBuilder thiz, int x, int y, int zoom) {
            return thiz.formatKey(x, y, zoom);
        }

        private final String formatKey(int x, int y, int zoom) {
            // Example: x=3, y=5, zoom=4 gives "3, 5, 4"; the separators keep (1, 23, z) and (12,
            // 3, z) on different keys.
            return x + ", " + y + ", " + zoom;
        }
    }
}
