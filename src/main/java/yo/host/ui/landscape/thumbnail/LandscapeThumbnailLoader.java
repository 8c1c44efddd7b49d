package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.concurrent.BackgroundTask;
import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;
import rs.lib.geom.Size;
import yo.app.R;
import yo.host.ui.landscape.holders.LandscapeItem;

/**
 * Puts landscape thumbnails into image views. A thumbnail not loaded yet shows the place holder
 * while it loads, from the server, a file or an app resource, in the background; then
 * onThumbnailReady tells which cell to bind again, and the next load() finds it in memory. Thumbnails are scaled to the
 * thumbnail size when one is set; a new size drops the loaded ones and is told on onChange.
 */
public class LandscapeThumbnailLoader {
    public final Signal<Event> onChange = new Signal<>();
    public final Signal<ThumbnailUpdate> onThumbnailReady = new Signal<>();
    private final HashMap<String, Bitmap> bitmaps = new HashMap<>();
    private final HashMap<String, BackgroundTask<Bitmap>> loads = new HashMap<>();
    private final HashMap<String, ArrayList<ThumbnailUpdate>> waiting = new HashMap<>();
    private Size size;
    private boolean active = true;

    public LandscapeThumbnailLoader(Context context) {
    }

    public void setThumbnailSize(Size size) {
        if (size.equals(this.size)) {
            return;
        }
        this.size = size;
        for (BackgroundTask<Bitmap> task : loads.values().toArray(new BackgroundTask[0])) {
            task.cancel();
        }
        loads.clear();
        waiting.clear();
        bitmaps.clear();
        onChange.dispatch(new Event(Event.defaultType()));
    }

    /**
     * While inactive, nothing new is loaded and finished loads are not told.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void load(Context context, int index, LandscapeItem item, ImageView view) {
        String url = item.thumbnailUrl;
        Bitmap bitmap = url == null ? null : bitmaps.get(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        view.setImageResource(R.drawable.landscape_thumbnail);
        if (url == null || !active) {
            return;
        }
        if (loads.containsKey(url)) {
            waiting.get(url).add(new ThumbnailUpdate(index, item));
            return;
        }
        ArrayList<ThumbnailUpdate> updates = new ArrayList<>();
        updates.add(new ThumbnailUpdate(index, item));
        waiting.put(url, updates);
        Size targetSize = size;
        BackgroundTask<Bitmap> task = new BackgroundTask<Bitmap>() {
            @Override
            protected void doRun() throws Exception {
                try (InputStream in = url.startsWith("http") ? new URL(url).openStream() : context.getContentResolver().openInputStream(Uri.parse(url))) {
                    Bitmap loaded = BitmapFactory.decodeStream(in);
                    if (loaded != null && targetSize != null) {
                        loaded = Bitmap.createScaledBitmap(loaded, targetSize.width, targetSize.height, true);
                    }
                    setResult(loaded);
                }
            }
        };
        task.onFinishCallback = e -> {
            loads.remove(url);
            ArrayList<ThumbnailUpdate> ready = waiting.remove(url);
            if (!active || !task.isSuccess() || task.getResult() == null) {
                return;
            }
            bitmaps.put(url, task.getResult());
            for (ThumbnailUpdate update : ready) {
                onThumbnailReady.dispatch(update);
            }
        };
        loads.put(url, task);
        task.start();
    }

    public void dispose() {
        active = false;
        for (BackgroundTask<Bitmap> task : loads.values().toArray(new BackgroundTask[0])) {
            task.cancel();
        }
        loads.clear();
        bitmaps.clear();
        onChange.removeAll();
        onThumbnailReady.removeAll();
    }

    public static class ThumbnailUpdate {
        /**
         * The item's position in its list.
         */
        public final int position;
        public final LandscapeItem item;

        public ThumbnailUpdate(int position, LandscapeItem item) {
            this.position = position;
            this.item = item;
        }
    }
}
