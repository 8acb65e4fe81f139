/*
 * Presents an Iterable as a read-only List whose size the caller fixes, reading source items
 * lazily and keeping those read in a softly referenced ArrayList. Iterators serve items from that
 * cache first, then switch to a source iterator advanced past them and append new items in order.
 * get(index) uses the cache when it is long enough and otherwise walks a fresh iterator. If memory
 * pressure clears the cache, the next access starts an empty one and rereads the source.
 */
package com.brisalio.util;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;

import java.lang.ref.SoftReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class CachingList<T> extends AbstractList<T> {

    private final Iterable<T> source;
    private final int size;
    @Nullable private SoftReference<List<T>> cacheRef;

    public CachingList(Collection<T> source) {
        this(source, source.size());
    }

    public CachingList(Iterable<T> source, int size) {
        this.source = source;
        this.size = size;
    }

    @Override
    public int size() {
        return size;
    }

    private List<T> getCache() {
        List<T> cache =
            cacheRef == null ? null : cacheRef.get();
        if (cache == null) {
            cacheRef = new SoftReference<>(
                    cache = new ArrayList<T>(size()));
        }
        return cache;
    }

    @Override
    public Iterator<T> iterator() {
        return new AbstractIterator<T>() {
            // Holding the list strongly here keeps it from being cleared while this iterator
            // lives.
            private final List<T> cache = getCache();
            @Nullable private Iterator<T> cacheIterator = cache.iterator();
            private Iterator<T> sourceIterator;
            private int offset;

            @Override
            protected T computeNext() {
                try {
                    if (offset >= size()) {
                        return endOfData();
                    }

                    if (cacheIterator != null && offset < cache.size()) {
                        return cache.get(offset);
                    } else {
                        // Once the cache runs out, a fresh source iterator is skipped ahead by
                        // offset, so items past the cache come from the source and are appended to
                        // it unless another iterator has already appended them.
                        if (sourceIterator == null) {
                            cacheIterator = null;
                            sourceIterator = source.iterator();
                            Iterators.advance(sourceIterator, offset);
                        }
                        if (sourceIterator.hasNext()) {
                            T item = sourceIterator.next();
                            // Appends only when the item is next in order, so an item another
                            // iterator has already cached is not added twice.
                            if (cache.size() == offset) {
                                cache.add(item);
                            }
                            return item;
                        } else {
                            return endOfData();
                        }
                    }
                } finally {
                    offset++;
                }
            }
        };
    }

    @Override
    public T get(int index) {
        final List<T> cache = getCache();
        if (index < cache.size()) {
            return cache.get(index);
        } else {
            // Example: with two cached items, get(5) returns cache items 0 and 1, then reads
            // source items 2 to 5, caching each, and returns item 5.
            return Iterators.get(this.iterator(), index);
        }
    }
}
