package com.brisalio.util;

/** A mutable, associative array based on a long key value.
 */
public class LongMap<Value> {
	static {
		// The self-test runs once, when the class is loaded, and only in debug builds. A failure
		// throws from class initialisation.
		if (Debug.DEBUG) {
			// Run a unit test
			test();
		}
	}

	/** Occupancy (including deleted entries) above which the table is rehashed. */
	private static final float GROW_FACTOR = 0.75f;

	private long[] keys;
	private Object[] values; // holds the values, or the "deleted" placeholder
	private int count; // count of currently valid entries; can be decremented but not incremented by delete
	private int countIncludingDeleted; // count of both current and deleted entries
	/**
	 * This is a private marker compared only by identity, so no stored value can be mistaken for
	 * it. put rejects null, so null always means a slot that was never used.
	 */
	private Object deleted; // reusable placeholder

	public LongMap(int initialCapacity) {
		keys = new long[initialCapacity];
		values = new Object[initialCapacity];
		count = 0;
		countIncludingDeleted = 0;
		deleted = new Object();
	}

	/** Create a new, empty LongMap with an unspecified (implementation-dependent) initial capacity. */
	public LongMap() {
		// The starting capacity grows as 2n+1, giving 11, 23, 47 and so on.
		this(11);
	}
	
	/** The number of entries in the map. */
	public int size() { return count; }
	public boolean isEmpty() { return size() == 0; }
	
	/** The number of slots in the map, including empty or deleted ones.
	 * Can be used in conjunction with keyForSlot and valueForSlot to iterate the map content.
	 */
	public int slots() {
		return keys.length;
	}
	/** The key associated with the given slot index.
	 * There must actually be an entry associated with the given slot: that is, slot must be valid and 
	 * the entry under that slot must not have been deleted.
	 */
	public long keyForSlot(int slot) {
		Object value = values[slot];
		// This throws for empty and deleted slots, unlike valueForSlot, which returns null for
		// them.
		if  (value == null || value == deleted) throw new IllegalArgumentException();
		return keys[slot];
	}

	/** The entry associated with the given slot.
	 * If there is no entry for that slot (that is, it is empty or its entry has been deleted), the
	 * return value is null. Null is not a valid value stored at any slot. 
	 * @param slot The desired slot, from 0 to {@link #slots()} - 1.
	 * @return The entry associated with the given slot, or null if there is no such entry.
	 */
	public Value valueForSlot(int slot) {
		Object value = values[slot];
		if (value == null || value == deleted) return null;
		return (Value)value;
	}

    /** Given a key, returns an integer between 0 and keys.length - 1. */
    private int hash(long key) {
    	// Java's % keeps the sign of the dividend, so negative keys give negative remainders. For
    	// example, -8 % 11 = -8, and adding 11 gives slot 3.
    	int hash = (int)(key % keys.length);
    	if (hash < 0) hash += keys.length;
    	return hash;
    }

    /** If key is in this map, find its backing store slot and return its index; otherwise return -1. */
    private int findKey(long key) {
    	int i = hash(key);
    	// Start at slot i and walk down, skipping deleted slots, until we find null or a key with value equal to key.
    	for (; values[i] == deleted || (values[i] != null && keys[i] != key);
    		 i = ++i % keys.length)
    		;
    	return values[i] == null ? -1 : i;
    }

    /** Find the slot where an item with the given key is to be stored: the slot already holding
     * that key (even if its entry was deleted), or otherwise the first empty slot.
     */
    private int findInsertPoint(long key) {
    	// This stops at a slot with the same key even if it is deleted, so re-adding a removed key
    	// reuses its old slot.
    	int i = hash(key);
    	// Start at slot i and walk down until we either find null or a key with value equal to key.
    	for (; values[i] != null && (keys[i] != key); i = ++i % keys.length)
    		;
    	return i;    	
    }

	/** Get the object associated with the given key in this map, or null if there is none.
	 * Not valid to associate a null object with a key.
	 */
	public Value get(long key) {
		int slot = findKey(key);
		// A live slot never holds null or the placeholder, so this cast always sees a real value.
		return slot == -1 ? null : (Value)values[slot];
	}

	/** Set the value associated with a key in this map. If there is already an object with that key
	 * in the map, it is replaced.
	 * @param key key at which to associate value
	 * @param value value to associate to that key (null not allowed)
	 * @return The previous value for that key, or null if there was none.
	 */
	public Value put(long key, Value value) {
		if (value == null) throw new IllegalArgumentException();
		int insertPoint = findInsertPoint(key);
		// The old value is returned only when the slot held a live entry, never the placeholder.
		Object result = values[insertPoint] == null || values[insertPoint] == deleted ? null : values[insertPoint];
		// A deleted slot holds no live entry, so filling it adds one to count just as a null slot
		// does.
		if (values[insertPoint] == null || values[insertPoint] == deleted) count++;
		// Reusing a deleted slot leaves countIncludingDeleted unchanged, because that slot was
		// already counted.
		if (values[insertPoint] == null) countIncludingDeleted++; // increase it only when a fresh slot is used
		keys[insertPoint] = key;
		values[insertPoint] = value;
		// The limit counts deleted slots as well as live ones because lookups stop only at a null
		// slot; keeping occupied-or-deleted slots at or below 75% means every probe loop has a
		// null to reach. With 5 slots, filling the 4th fresh slot gives 4/5 = 0.8 and triggers a
		// rehash.
		if (countIncludingDeleted / (float)keys.length > GROW_FACTOR) rehash();
		return (Value)result;
	}

	/** Remove the object associated with the key from the map, if any, and return it.
	 * If there is no object for that key in the map, return null.
	 */
	public Value removeItemWithKey(long key) {
		int slot = findKey(key);
		if (slot == -1) return null;
		Object result = values[slot];
		// A removed slot gets the placeholder rather than null so that probe chains passing
		// through it still reach keys stored further along.
		values[slot] = deleted;
		count--;
		return (Value)result;
	}

	/** Rehash the table into new arrays, dropping deleted entries; the number of elements in the table
	 * does not change, but they may be moved to different slots.
	 */
	private void rehash() {
		int newCapacity = keys.length;
		// The table grows only when live entries alone pass the limit; otherwise it is rebuilt at
		// the same size just to drop deleted markers. Growth goes 5 -> 11 -> 23.
		if (count / (float)keys.length > GROW_FACTOR) newCapacity = keys.length * 2 + 1; // here's where we might grow
		long[] sourceKeys = keys;
		Object[] sourceValues = values;
		// Replace the fields with appropriately resized arrays.
		keys = new long[newCapacity];
		values = new Object[newCapacity];
		// Deleted entries are not copied, so after rebuilding the only used slots are the live
		// ones.
		countIncludingDeleted = count;
		// Now transfer source to newly hashed destination.
		for (int i = 0; i < sourceValues.length; i++) {
			if (sourceValues[i] == null || sourceValues[i] == deleted) continue;
			// This must come after the fields are replaced, since findInsertPoint and hash use the
			// new arrays' length. No deleted markers exist yet in the new arrays, so this always
			// lands on a null slot.
			int insertPoint = findInsertPoint(sourceKeys[i]);
			keys[insertPoint] = sourceKeys[i];
			values[insertPoint] = sourceValues[i];
		}
	}

	/** Clear this map, removing all key-value pair elements. */
	public void clear() {
		// Only the values are reset, since whether a slot is empty is decided by values alone.
		// Stale keys are ignored and are overwritten when the slot is used again.
		for (int i = 0; i < values.length; i++) { values[i] = null; }
		count = 0;
		countIncludingDeleted = 0;
	}

	private static void check(boolean condition) {
		if (!condition) { throw new RuntimeException("unit test fail"); } 
	}
	
	private void verifyState() {
		check(keys.length == values.length);
		int liveCount = 0, deletedCount = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == deleted) deletedCount++;
			else if (values[i] != null) liveCount++;
		}
		check(liveCount == count);
		// Every slot that is not null must be either live or deleted, and together they must match
		// countIncludingDeleted.
		check(liveCount + deletedCount == countIncludingDeleted);
	}
	
	private static void test() {
		LongMap<String> map = new LongMap<String>(5);
		check(map.size() == 0);
		check(map.isEmpty());
		map.verifyState();
		boolean nondisallowedNull = true;
		try { map.put(1, null); nondisallowedNull = false; } catch (IllegalArgumentException e) {}
		check(nondisallowedNull);
		map.verifyState();
		check(map.isEmpty());
		check(map.get(1) == null);
		check(map.put(1, "a") == null); map.verifyState(); check(map.size() == 1);
		check(!map.isEmpty());
		check(map.get(1) == "a");
		check(map.get(2) == null);
		check(map.get(6) == null);
		check(map.put(3, "b") == null); map.verifyState(); check(map.size() == 2);
		check(map.get(1) == "a");
		check(map.get(3) == "b");
		check(map.get(2) == null);
		// With capacity 5, the keys 1, 6 and 11 all hash to slot 1, so the tests below exercise
		// collision probing.
		check(map.hash(1) == map.hash(6)); // test one basic assumption, about hashing with mod prime
		check(map.hash(1) == map.hash(11)); // test one basic assumption, about hashing with mod prime
		check(map.put(6, "c") == null); map.verifyState(); check(map.size() == 3); // same slot as 1
		check(map.get(1) == "a");
		check(map.get(6) == "c");
		check(map.get(11) == null);
		check(map.get(2) == null);
		check(map.get(3) == "b");
		check(map.get(4) == null);
		check(map.removeItemWithKey(1) == "a"); map.verifyState(); check(map.size() == 2);
		check(map.get(1) == null);
		check(map.get(6) == "c");
		check(map.get(2) == null);
		check(map.get(11) == null);
		check(map.removeItemWithKey(1) == null); map.verifyState(); check(map.size() == 2);
		check(map.get(1) == null);
		check(map.get(6) == "c");
		check(map.get(2) == null);
		check(map.put(1, "a") == null); map.verifyState(); check(map.size() == 3);
		check(map.get(1) == "a");
		check(map.get(6) == "c");
		check(map.get(11) == null);
		check(map.removeItemWithKey(1) == "a"); map.verifyState(); check(map.size() == 2);
		check(map.removeItemWithKey(3) == "b"); map.verifyState(); check(map.size() == 1);
		check(map.removeItemWithKey(6) == "c"); map.verifyState(); check(map.size() == 0);
		for (int i = 0; i < 20; i++) { check(map.get(i) == null); }
		check(map.put(1, "a") == null); map.verifyState(); check(map.size() == 1);
		check(map.get(1) == "a");
		check(map.put(4, "b") == null); map.verifyState(); check(map.size() == 2);
		check(map.get(1) == "a");
		check(map.get(4) == "b");
		check(map.get(0) == null);
		check(map.get(2) == null);
		check(map.get(3) == null);
		check(map.get(5) == null);
		check(map.get(6) == null);
		check(map.get(-1) == null);	
		// One of the below should trigger rehashing
		check(map.put(6, "c") == null); map.verifyState(); check(map.size() == 3); // same slot as 1
		check(map.get(1) == "a");
		check(map.get(6) == "c");
		check(map.get(11) == null);
		check(map.get(2) == null);
		check(map.get(4) == "b");
		check(map.get(3) == null);
		check(map.get(5) == null);
		check(map.put(7, "d") == null); map.verifyState();
		check(map.put(19, "e") == null); map.verifyState();
		check(map.put(-8, "f") == null); map.verifyState();
		check(map.size() == 6);
		check(map.get(1) == "a");
		check(map.get(4) == "b");
		check(map.get(6) == "c");
		check(map.get(7) == "d");
		check(map.get(19) == "e");
		check(map.get(-8) == "f");
		check(map.get(11) == null);
		check(map.get(5) == null);
		check(map.get(2) == null);
		check(map.get(18) == null);
		check(map.get(12) == null);
		check(map.get(-19) == null);
		
		check(map.put(2, "e") == null); map.verifyState(); check(map.size() == 7);
		check(map.get(2) == "e");
		check(map.get(19) == "e");
		check(map.get(-8) == "f");
		check(map.get(3) == null);
		check(map.get(4) == "b");
		check(map.get(11) == null);
		check(map.get(13) == null);
		check(map.get(8) == null);
		check(map.get(30) == null);
		check(map.put(2, "f") == "e"); map.verifyState(); check(map.size() == 7);
		check(map.get(2) == "f");
		check(map.get(19) == "e");
		check(map.get(1) == "a");
		check(map.get(4) == "b");
		check(map.get(3) == null);
		check(map.get(11) == null);
		check(map.get(13) == null);
		check(map.get(8) == null);
		check(map.get(30) == null);
		check(map.removeItemWithKey(11) == null); map.verifyState(); check(map.size() == 7);
		check(map.get(2) == "f");
		check(map.get(-8) == "f");
		check(map.get(19) == "e");
		check(map.get(1) == "a");
		check(map.get(4) == "b");
		check(map.get(6) == "c");
		check(map.get(7) == "d");
		check(map.get(11) == null);
		check(map.get(13) == null);
		check(map.get(8) == null);
		check(map.get(30) == null);
		check(map.get(3) == null);
		check(map.removeItemWithKey(18) == null); map.verifyState(); check(map.size() == 7);
		check(map.get(2) == "f");
		check(map.get(-8) == "f");
		check(map.get(19) == "e");
		check(map.get(1) == "a");
		check(map.get(4) == "b");
		check(map.get(6) == "c");
		check(map.get(7) == "d");
		check(map.get(11) == null);
		check(map.get(13) == null);
		check(map.get(8) == null);
		check(map.get(30) == null);
		check(map.get(3) == null);

		map.clear();
		map.verifyState();
		check(map.size() == 0);
		for (int i = -20; i < 20; i++) { check(map.get(i) == null); };

		Debug.print("LongMap unit tests passed.");
	}

}
