/*
 * A ListView that sets itself as its own OnScrollListener and forwards both scroll-state changes
 * and scroll events to every registered ScrollHostListener. The listeners are kept as weak keys of
 * a WeakHashMap, so a listener that nothing else references can be dropped by garbage collection.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class ScrollHostListView extends ListView implements ScrollHost, AbsListView.OnScrollListener {
    public ScrollHostListView(Context context) {
        this(context, null);
    }

    public ScrollHostListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Forwarding depends on this registration; another setOnScrollListener call would replace
        // it.
        setOnScrollListener(this);
    }

    @Override
    public boolean addScrollHostListener(ScrollHostListener listener) {
        // Returns true only when the listener was not already registered.
        return this.scrollListeners.put(listener, new Object()) == null;
    }

    @Override
    public boolean removeScrollHostListener(ScrollHostListener listener) {
        return this.scrollListeners.remove(listener) != null;
    }

    protected void onScrollHostScrolled() {
        // Iterates over a copy of the keys, so a listener can remove itself during its callback.
        for(ScrollHostListener listener : new ArrayList<>(scrollListeners.keySet())) {
            listener.onScroll(this);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        onScrollHostScrolled();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onScrollHostScrolled();
    }

    private final WeakHashMap<ScrollHostListener, Object> scrollListeners = new WeakHashMap<>(1);
}
