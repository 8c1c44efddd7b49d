package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Maps SDK's GoogleMap, which needs Google Play services. It draws no base map:
 * it keeps its camera, markers and tile overlays, asks each visible overlay's TileProvider for the
 * tiles of its visible region (at the whole zoom below the camera's) whenever the camera, the view
 * size or an overlay changes, and draws the tile images and markers on a plain view.
 */
public final class GoogleMap {
    static final int TILE_SIZE = 256;
    private static final float MIN_ZOOM_LEVEL = 2f;
    private static final float MAX_ZOOM_LEVEL = 21f;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM_LEVEL);
    private float minZoomPreference = MIN_ZOOM_LEVEL;
    private float maxZoomPreference = MAX_ZOOM_LEVEL;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas);
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                refresh();
            }

            // Takes the touch, as the SDK's map does for its gestures; the stand-in has none.
            @Override
            public boolean onTouchEvent(android.view.MotionEvent event) {
                return true;
            }
        };
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The zoom levels of the map type; the camera keeps to the preferences within them.
     */
    public float getMinZoomLevel() {
        return MIN_ZOOM_LEVEL;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public void setMinZoomPreference(float zoom) {
        minZoomPreference = zoom;
        camera = clamp(camera);
        refresh();
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoomPreference = zoom;
        camera = clamp(camera);
        refresh();
    }

    /**
     * Moves at once, then tells the camera-move listener.
     */
    public void moveCamera(CameraUpdate update) {
        camera = clamp(update.position);
        refresh();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /**
     * The stand-in draws no base map, so the style changes nothing.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, this::refresh);
        tileOverlays.add(overlay);
        refresh();
        return overlay;
    }

    /**
     * Removes the markers and the tile overlays.
     */
    public void clear() {
        markers.clear();
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) {
            overlay.remove();
        }
        tileOverlays.clear();
        view.invalidate();
    }

    /**
     * The overlays on the map, in the order they were added.
     */
    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(minZoomPreference, Math.min(maxZoomPreference, position.zoom));
        return new CameraPosition(position.target, zoom);
    }

    /**
     * The tiles of the visible region at the whole zoom below the camera's: zoom, minX, maxX,
     * minY, maxY.
     */
    private int[] visibleTiles() {
        int zoom = (int) camera.zoom;
        Projection projection = getProjection();
        double tileScale = TILE_SIZE * Math.pow(2, camera.zoom - zoom);
        int last = (1 << zoom) - 1;
        return new int[]{zoom,
                Math.max(0, (int) Math.floor(projection.getLeft() / tileScale)),
                Math.min(last, (int) Math.floor((projection.getLeft() + view.getWidth()) / tileScale)),
                Math.max(0, (int) Math.floor(projection.getTop() / tileScale)),
                Math.min(last, (int) Math.floor((projection.getTop() + view.getHeight()) / tileScale))};
    }

    private void refresh() {
        tileOverlays.removeIf(TileOverlay::isRemoved);
        int[] tiles = visibleTiles();
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) {
            overlay.requestTiles(tiles[0], tiles[1], tiles[2], tiles[3], tiles[4]);
        }
        view.invalidate();
    }

    private void drawMap(Canvas canvas) {
        int[] tiles = visibleTiles();
        Projection projection = getProjection();
        float tileScale = (float) (TILE_SIZE * Math.pow(2, camera.zoom - tiles[0]));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (TileOverlay overlay : tileOverlays) {
            if (!overlay.isVisible()) {
                continue;
            }
            paint.setAlpha(Math.round(255 * (1 - overlay.getTransparency())));
            for (int x = tiles[1]; x <= tiles[2]; x++) {
                for (int y = tiles[3]; y <= tiles[4]; y++) {
                    Bitmap image = overlay.getTileImage(x, y, tiles[0]);
                    if (image != null) {
                        float left = (float) (x * tileScale - projection.getLeft());
                        float top = (float) (y * tileScale - projection.getTop());
                        canvas.drawBitmap(image, null, new RectF(left, top, left + tileScale, top + tileScale), paint);
                    }
                }
            }
        }
        for (Marker marker : markers) {
            Drawable icon = view.getContext().getDrawable(marker.options.getIcon().resourceId);
            Point point = projection.toScreenLocation(marker.options.getPosition());
            int size = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : TILE_SIZE / 8;
            icon.setBounds(point.x - size / 2, point.y - size, point.x + size / 2, point.y);
            icon.setAlpha(Math.round(255 * marker.options.getAlpha()));
            icon.draw(canvas);
        }
    }
}
