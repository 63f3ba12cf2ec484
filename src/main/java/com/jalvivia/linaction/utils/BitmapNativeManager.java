/*
 * Keeps up to 20 bitmaps in memory under string keys, reached through a lazily created shared
 * instance. addBitmapCache ignores null or duplicate keys; when the list is full, it evicts the
 * entry with the fewest reads, the oldest on a tie, before adding. getBitmapCache counts each hit,
 * and those counts set the eviction order. gc recycles every cached bitmap and discards the shared
 * instance, so the next get() starts empty.
 */
package com.jalvivia.linaction.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BitmapNativeManager {

    private final int MAX_SIZE = 20;

    /**
     * count is the number of getBitmapCache hits and time is the insertion time in milliseconds;
     * eviction sorts on both.
     */
    public static class BitmapCache {
        String key;
        Bitmap bitmap;
        int count = 0;
        long time = 0;
    }

    public BitmapNativeManager() {
    }

    private static BitmapNativeManager mBitmapNativeManager = null;

    /**
     * Creates the instance lazily with no locking; gc sets the static back to null, so the next
     * call builds a fresh, empty one.
     */
    public static BitmapNativeManager get() {
        if (mBitmapNativeManager == null) {
            mBitmapNativeManager = new BitmapNativeManager();
        }
        return mBitmapNativeManager;
    }

    private List<BitmapCache> mBitmapCaches = new ArrayList<>();

    public void addBitmapCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null)
            return;
        if (isContainKey(key)) {
            return;
        }
        BitmapCache bitmapCache = new BitmapCache();
        bitmapCache.bitmap = bitmap;
        bitmapCache.key = key;
        // Insertion time breaks ties between entries with equal hit counts during eviction.
        bitmapCache.time = System.currentTimeMillis();
        if (mBitmapCaches.size() >= MAX_SIZE) {
            // The sort is ascending by hit count, then insert time. The removed first element has
            // the fewest hits, oldest on ties.
            Collections.sort(mBitmapCaches, mComparator);
            BitmapCache cache = mBitmapCaches.remove(0);
            AppLog.log("remove:" + cache.toString());
        }
        mBitmapCaches.add(bitmapCache);
    }

    /**
     * Linear search by key. The count only increments below Integer.MAX_VALUE, so it cannot wrap
     * to a negative value.
     */
    public Bitmap getBitmapCache(String key) {
        if (key == null)
            return null;
        for (BitmapCache bitmapCache : mBitmapCaches) {
            if (key.equals(bitmapCache.key)) {
                if (bitmapCache.count < Integer.MAX_VALUE) {
                    bitmapCache.count++;
                }
                return bitmapCache.bitmap;
            }
        }
        return null;
    }

    public boolean isContainKey(String key) {
        if (key == null)
            return false;
        for (BitmapCache bitmapCache : mBitmapCaches) {
            if (key.equals(bitmapCache.key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recycles each bitmap, ignoring failures per bitmap, then empties the list and clears the
     * static reference. Code still holding the old instance sees an empty cache.
     */
    public void gc() {
        try {
            for (BitmapCache bitmapCache : mBitmapCaches) {
                try {
                    bitmapCache.bitmap.recycle();
                } catch (Exception e) {
                }
            }
            mBitmapCaches.clear();
            mComparator = null;
            mBitmapNativeManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders by hit count, then by insertion time. For example, counts 2 and 5 compare negative,
     * so the count-2 entry sorts first and is removed first.
     */
    private Comparator<BitmapCache> mComparator = new Comparator<BitmapCache>() {
        @Override
        public int compare(BitmapCache lhs, BitmapCache rhs) {
            int c = lhs.count - rhs.count;
            if (c == 0) {
                c = (int) (lhs.time - rhs.time);
            }
            return c;
        }
    };
}
