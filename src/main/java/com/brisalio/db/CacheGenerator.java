/*
 * Builds several caches from one shared pass over a sequence of items. generate first calls open
 * on every generator, and only those reporting no existing cache receive addItem for each item,
 * followed by endWrite. If every generator opened its cache, the iterator is never read.
 */
package com.brisalio.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CacheGenerator<T> {
	@SafeVarargs
	static public <T> void generate(Iterator<T> items, CacheGenerator<T>... generators) {
		ArrayList<CacheGenerator<T>> creators = new ArrayList<CacheGenerator<T>>(generators.length);
		for (CacheGenerator<T> g : generators)
		{
			// A generator that loaded its cache is skipped for the rest of the run.
			if (!g.open())
			{
				creators.add(g);
			}
		}

		if (creators.size() > 0)
		{
			while (items.hasNext())
			{
				T item = items.next();
				// Each item goes to every collecting generator before the next item is read.
				for (CacheGenerator<T> g : creators)
				{
					g.addItem(item);
				}
			}
			for (CacheGenerator<T> g : creators)
			{
				g.endWrite();
			}
		}
	}

	public abstract boolean open(); // if cache exists, load it and return true, false otherwise
	public abstract void addItem(T item);
	public abstract void endWrite();

	/*
	 * Helpers
	 */
	static public <K,V> void put(Map<K,List<V>> cache, K key, V value)
	{
		// Appends value to the list under key, creating the list on first use; duplicate values
		// are kept.
		List<V> items = cache.get(key);
		if (items == null)
		{
			items = new ArrayList<V>();
			cache.put(key, items);
		}
		items.add(value);
	}

}
