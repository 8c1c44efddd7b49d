package rs.weather.radar.tile.cache;

import g.f.b.g_2;

import rs.lib.mapping.geo.tile.TileProvider;
import rs.weather.radar.tile.image.TileRenderer;

public final class TileCache implements TileProvider {

    public static final KeyBuilder COMPANION = new KeyBuilder(null);

    private final b.a_2<String, byte[]> cache = new b.a_2<>();

    /**
     * Retrieves the tile from cache, in case it's not exist yet, returns placeholder
     */
    @Override
    public byte[] getTile(int x, int y, int zoom) {
        // Keys are built only from the coordinates, so one entry per (x, y, zoom) triple; e.g. (3,
        // 5, 4) gives the key "3, 5, 4".
        final String key = KeyBuilder.keyOf(COMPANION, x, y, zoom);

        byte[] tile = cache.a(key);

        // On a miss a placeholder is drawn and handed to the cache under the same key before it is
        // returned.
        if (tile == null) {
            tile = TileRenderer.INSTANCE.drawPlaceholder(x, y, zoom);
            cache.a(key, tile);
        }

        return tile;
    }

    public final void clear() {
        cache.c();
    }

    public static final class KeyBuilder {

        private KeyBuilder() {
        }

        public KeyBuilder(g_2 marker) {
            this();
        }

        public static final String keyOf(KeyBuilder thiz, int x, int y, int zoom) {
            return thiz.formatKey(x, y, zoom);
        }

        private final String formatKey(int x, int y, int zoom) {
            return x + ", " + y + ", " + zoom;
        }
    }
}
