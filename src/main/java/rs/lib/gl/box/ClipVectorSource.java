/*
 * Reference-counts shared access to an array of movie clips. The first acquire gets the array
 * itself, and each acquire while earlier ones are still held gets an ArrayUtil.copy of it. release
 * only decrements the count. disposeAll disposes every clip not yet disposed and drops the array,
 * after which acquire throws.
 */
package rs.lib.gl.box;

import rs.lib.Log;
import rs.lib.display.MovieClip;

public class ClipVectorSource {

    /**
     * Called when source is ready for acquire()
     */
    public interface OnReadyListener
    {
        void onReady(ClipVectorSource source);
    }


    private MovieClip[] items;
    private int refCount = 0;

    public ClipVectorSource(MovieClip[] items) {
        this.items = items;
        if (items==null) throw new RuntimeException("myOriginal is null");
    }

    public void disposeAll() {
        refCount = 0;
        if (items==null) return;

        for (int i = 0; i < items.length; i++) {
            MovieClip item = items[i];

            if (!item.isDisposed()) {
                item.dispose();
            }
        }
        items = null;
    }

    public MovieClip[] acquire() {
        refCount++;
        if (items==null) throw new RuntimeException("myOriginal is null");
        // For example, acquire, acquire, release, release, acquire returns the original, then a
        // copy, then the original again, because the count is back to 1.
        if (refCount==1) return items;
        else {
            MovieClip[] copy = ArrayUtil.copy(items);
            return copy;
        }
    }

    public void release()
    {
        if (refCount==0) {
            Log.warning("MovieClipVectorSource.release(), myCounter = 0");
            return;
        }

        refCount--;
    }
}
