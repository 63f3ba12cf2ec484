package com.jalvivia.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose every call is synchronized on the list itself, so callers may also lock on it to
 * read and remove as one step.
 */
public class SafeList<T> {
    private final List<T> items = new ArrayList<>();

    public synchronized void add(T item) {
        items.add(item);
    }

    public synchronized void clear() {
        items.clear();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized T getItem(int index) {
        return items.get(index);
    }

    public synchronized void removeItem(int index) {
        items.remove(index);
    }
}
