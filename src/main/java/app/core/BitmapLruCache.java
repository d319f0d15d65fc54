/*
 * Holds decoded bitmaps in memory under string keys and evicts the least recently accessed ones
 * once their summed byte size passes a quarter of the JVM's maximum heap. Each put adjusts the
 * running size and then trims. Each get also refreshes an entry's place in the eviction order.
 * clear empties the map and resets the size to zero.
 */
package app.core;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapLruCache {

    private Map< String, Bitmap > entries;
    private long maxSize;
    private long currentSize;

    public BitmapLruCache() {
        // The third argument true selects access order, so reads move an entry to the end and
        // iteration begins with the least recently used entry.
        this.entries = Collections.synchronizedMap(new LinkedHashMap< String, Bitmap >(10, 1.5f, true));
        this.currentSize = 0;
        this.maxSize = 1000000;
        // Replaces the 1000000 default right away; for example, a 256 MB heap gives a 64 MB
        // budget.
        setMaxSize(Runtime.getRuntime().maxMemory() / 4);

    }


    private long sizeOf(Bitmap bitmap) {
        // Bytes per row times row count; for example, 100 rows of 400 bytes count as 40000, and
        // null counts as 0.
        return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }


    private void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }


    /**
     * Evicts from the oldest end until the total fits, so a single bitmap larger than the whole
     * budget is removed along with everything before it.
     */
    private void trimToSize() {
        if (currentSize > maxSize) {
            Iterator< Map.Entry< String, Bitmap > > iter = entries.entrySet().iterator(); // least recently accessed item will be the first one iterated
            while (iter.hasNext()) {
                Map.Entry< String, Bitmap > entry = iter.next();
                currentSize -= sizeOf(entry.getValue());
                iter.remove();
                if (currentSize <= maxSize) break;
            }
        }
    }

    public Bitmap get(String id) {
        try {
            if (!entries.containsKey(id)) return null;
            return entries.get(id);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void clear() {
        try {
            entries.clear();
            currentSize = 0;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    public void put(String id, Bitmap bitmap) {
        // Locking the synchronized map itself keeps the size bookkeeping and the iteration in
        // trimToSize consistent across concurrent puts.
        synchronized (entries) {
        try {
            // Subtracts the replaced bitmap's size first, so a key that is put twice is not
            // counted twice.
            if (entries.containsKey(id))
                currentSize -= sizeOf(entries.get(id));
            entries.put(id, bitmap);
            currentSize += sizeOf(bitmap);
            trimToSize();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        }
    }

}
