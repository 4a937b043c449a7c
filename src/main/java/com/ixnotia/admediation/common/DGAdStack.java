package com.ixnotia.admediation.common;

import java.util.ArrayList;

/**
 * A stack of values, such as a placement's tokens; set replaces the whole stack.
 */
public class DGAdStack<T> {
    /**
     * The end of the list is the top of the stack.
     */
    private final ArrayList<T> mItems = new ArrayList<>();

    /**
     * The value pushed last, or null when the stack is empty.
     */
    public T top() {
        return mItems.isEmpty() ? null : mItems.get(mItems.size() - 1);
    }

    public void push(T item) {
        // Null may be pushed, and top then returns null just as it does for an empty stack.
        mItems.add(item);
    }

    /**
     * Makes item the only value; null empties the stack.
     */
    public void set(T item) {
        mItems.clear();
        if (item != null) {
            mItems.add(item);
        }
    }
}
