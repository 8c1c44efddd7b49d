package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the Maps SDK's TileOverlay. It keeps, per tile, the image that its TileProvider
 * gave, decoded. As in the SDK, the provider is asked on background threads, once per tile until
 * clearTileCache; a null Tile means "not now", so that tile is asked again with the next request.
 * The threads are the overlay's own and end once it is removed, so an overlay is never held up by
 * another's tiles.
 */
public final class TileOverlay {
    private final ExecutorService tileThreads = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "TileOverlay tiles");
        thread.setDaemon(true);
        return thread;
    });
    private final TileProvider provider;
    private final float transparency;
    private final Runnable onChange;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Set<String> asked = new HashSet<>();
    private boolean visible;
    private boolean removed;
    private int generation;

    /**
     * onChange is the map's: it asks for the tiles it shows and redraws.
     */
    public TileOverlay(TileOverlayOptions options, Runnable onChange) {
        provider = options.tileProvider;
        transparency = options.transparency;
        visible = options.visible;
        this.onChange = onChange;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public float getTransparency() {
        return transparency;
    }

    public void remove() {
        removed = true;
        tileThreads.shutdown();
        clearTileCache();
    }

    public void clearTileCache() {
        generation++;
        images.clear();
        asked.clear();
        onChange.run();
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * The image of the tile, null while there is none.
     */
    public Bitmap getTileImage(int x, int y, int zoom) {
        return images.get(x + "_" + y + "_" + zoom);
    }

    /**
     * Called by the map with the tiles of its visible region: asks the provider for those not
     * asked yet. A hidden or removed overlay asks for nothing.
     */
    public void requestTiles(int zoom, int minX, int maxX, int minY, int maxY) {
        if (removed || !visible) {
            return;
        }
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                String key = x + "_" + y + "_" + zoom;
                if (!asked.add(key)) {
                    continue;
                }
                int tileX = x;
                int tileY = y;
                int askedGeneration = generation;
                tileThreads.execute(() -> {
                    Tile tile = provider.getTile(tileX, tileY, zoom);
                    handler.post(() -> receive(key, askedGeneration, tile));
                });
            }
        }
    }

    private void receive(String key, int askedGeneration, Tile tile) {
        if (askedGeneration != generation) {
            return;
        }
        if (tile == null) {
            asked.remove(key);
            return;
        }
        images.put(key, tile.data == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length));
        onChange.run();
    }
}
