/*
 * Holds up to maxSize bitmaps in a LinkedHashMap kept in insertion order, where get removes and
 * re-inserts a hit so it moves to the end; the first entry is then the one least recently read or
 * added. Trimming removes entries from the front and recycles each removed bitmap, so a bitmap
 * must not be drawn after it falls out.
 */
package com.baidu.loader;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapLruCache {
    private LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>();
    /**
     * Starting cap of ten entries; setMaxSize changes it and trims at once.
     */
    private int maxSize = 10;

    private void trimToSize(int size) { 
        while(cache.size()>size) { 
            Iterator<Map.Entry<String, Bitmap> > iterator = cache.entrySet().iterator(); 
            if (iterator.hasNext()) {
                Map.Entry<String, Bitmap> entry = iterator.next();
                String k = entry.getKey();
                Bitmap del = entry.getValue();
                cache.remove(k);
                
                if (del != null && !del.isRecycled()) {
                    del.recycle();
                }
            }
        }
    }

    
    public void put(String key, Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled() ) {
            synchronized (cache) {
                // An entry already stored under the key is kept, and the new bitmap is neither
                // stored nor recycled.
                if ( cache.get(key) == null) {
                    cache.put(key, bmp);
                }
                trimToSize(maxSize);
            }   
        }
    }

    public Bitmap get(String key) {
        synchronized(cache) {
            Bitmap bmp = cache.get(key);
            
            if (bmp != null) {
                cache.remove(key);
                cache.put(key, bmp);
            } 
            return bmp;
        }
    }
    
    public boolean contains(String key) {
        synchronized(cache) {
            boolean b = false;
            if (cache.get(key) != null) {
                b = true;
            }
            return b;
        }
    }

    public void clear() {
        synchronized(cache) {
            trimToSize(0);
        }
    }

    
    public void setMaxSize(int max) {
        maxSize = max;
        synchronized(cache) {
            trimToSize(maxSize);
        }
    }
}
