package com.ixnotia.admediation.common;

import java.util.ArrayList;

/**
 * Token stack: push adds a token on top, set replaces the whole stack with one token (or empties
 * it for null), and top is null when the stack is empty.
 */
public class DGAdStack<T> {
    private final ArrayList<T> mItems = new ArrayList<>();

    public void push(T item) {
        mItems.add(item);
    }

    public void set(T item) {
        // set(null) leaves the stack empty, so top then returns null.
        mItems.clear();
        if (item != null) {
            mItems.add(item);
        }
    }

    public T top() {
        // The top is the most recently pushed token.
        return mItems.isEmpty() ? null : mItems.get(mItems.size() - 1);
    }

    public void clear() {
        mItems.clear();
    }
}
