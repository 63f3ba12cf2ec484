/*
 * Each method locks the queue itself, so single calls do not interleave, but a size() followed by
 * get() or remove() can see another thread's change between the two calls.
 */
package com.xm.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe list of frames, taken from the front.
 */
public class FrameQueue<T> {
    private final List<T> items = new ArrayList<>();

    public synchronized void add(T item) {
        items.add(item);
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized T get(int index) {
        return items.get(index);
    }

    public synchronized T remove(int index) {
        return items.remove(index);
    }

    public synchronized void clear() {
        items.clear();
    }
}
