/*
 * Backs a CacheGenerator with a CacheFile: a stored value is loaded when present, otherwise one is
 * built from items and then saved.
 */
package com.brisalio.db;

public abstract class CacheFileGenerator<T,S> extends CacheGenerator<T> {
	private CacheFile<S> cache;
	protected S value;

	public CacheFileGenerator(CacheFile<S> cache) {
		this.cache = cache;
	}

	@Override
	public boolean open() {
		value = cache.read();
		if (value != null)
		{
			onOpen(value);
			return true;
		}
		// Subclasses' addItem fills this empty value; returning false asks generate to feed items.
		value = cache.emptyValue();
		return false;
	}

	@Override
	public void endWrite() {
		cache.write(value);
		// Calling onOpen after saving makes freshly built values go through the same path as
		// loaded ones.
		onOpen(value);
	}

	protected abstract void onOpen(S value);
}
