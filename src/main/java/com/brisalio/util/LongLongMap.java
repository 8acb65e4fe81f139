/*
 * Maps a pair of long keys to a non-null value using open addressing with linear probing over
 * three parallel arrays that share slot indexes. A slot's state lives in values: null means never
 * used, the private deleted marker means a removed entry whose keys stay behind, and anything else
 * is live. put, get and removeItemWithKey find slots through hash plus findKey or findInsertPoint,
 * while count and countIncludingDeleted track live and used slots. put calls rehash once used
 * slots pass three quarters of the length, which keeps a null slot in the table so every probe
 * loop ends. When Debug.DEBUG is true, a self-test runs as the class loads.
 */
package com.brisalio.util;

/**************************************************************************************************
*
* A map that is keyed by two longs combined.
*
**************************************************************************************************/
public class LongLongMap<Value> {

    /**
     * Threshold used twice: used slots above it trigger rehash, and live entries above it make
     * that rehash enlarge the table.
     */
    private static final float GROW_FACTOR = 0.75f;

    private long   keys1[];
    private long   keys2[];
    private Object values[];
    
    private int count;                              // number of elements present
    private int countIncludingDeleted;              // number of elements present or deleted
    
    /**
     * A fresh Object per map, compared by identity, so no stored value can be taken for a
     * tombstone; put rejects null, which keeps null free to mean an empty slot.
     */
    private Object deleted;
    
    static {
        // Runs once during class initialization; a failing check throws out of the initializer, so
        // the class then fails to load.
        if(Debug.DEBUG) {
            LongLongMap.test();
        }        
    }
    
    /**
     * capacity must be at least 1, because hash takes a remainder by the array length. The arrays
     * are the table itself, so with capacity 5 the fourth put already triggers a rehash.
     */
    public LongLongMap(int capacity) {
    
        this.keys1  = new long[capacity];
        this.keys2  = new long[capacity];
        this.values = new Object[capacity];
        this.count  = 0;
        this.countIncludingDeleted = 0;

        this.deleted = new Object();
    }

    public LongLongMap() {
        this(11);
    }
        
    public int size() {
    // The count of items in the map.
    
        return this.count;
    }
        
    public boolean isEmpty() {
    // Map is empty.
    
        return this.size() == 0;
    }

    /**
     * To iterate, loop from 0 to slots()-1 and skip slots where valueForSlot returns null before
     * reading keys, since the key accessors throw for empty and deleted slots. A put can rehash
     * and move every entry, so slot indexes do not survive it.
     */
    public int slots() {
    // Slot count, for iterating over slots.
    
        return this.keys1.length;
    }

    public long key1ForSlot(int slot) {
    // Shouldn't be used unless slot is active.
    
        if((this.values[slot] == null) || (this.values[slot] == this.deleted)) throw new IllegalArgumentException();
    
        return this.keys1[slot];
    }

    public long key2ForSlot(int slot) {
    // Shouldn't be used unless slot is active.
    
        if((this.values[slot] == null) || (this.values[slot] == this.deleted)) throw new IllegalArgumentException();
    
        return this.keys2[slot];
    }

    @SuppressWarnings("unchecked")
    public Value valueForSlot(int slot) {
    // OK to use regardless of slot status.
    
        if(this.values[slot] == null || this.values[slot] == this.deleted) {
            return null;
        }
        else {
            return (Value)this.values[slot];
        }
    }

    /**
     * Pairs with equal sums share a home slot: with 5 slots, (1,1), (6,1) and (6,11) all start at
     * 2. For a negative sum such as -8 + 4 = -4, Java's remainder is -4, and adding 5 gives slot
     * 1.
     */
    private int hash(long key1, long key2) {

        int hash = (int)((key1 + key2) % this.keys1.length);
    
        if(hash < 0) {
            hash += this.keys1.length;    // a negative sum leaves a negative remainder
        }
    
        return hash;
    }

    private int findKey(long key1, long key2) {
    // Find key in array and return index.  If not present, returns -1.
    // Deleted slots are skipped over.

        int slot = this.hash(key1, key2);
    
        // The loop stops only at a null slot or a live match. Tombstones are passed even when
        // their stale keys match, so a removed pair reads as absent, and a key stored beyond a
        // tombstone is still reached.
        while(     this.values[slot] == this.deleted
               || (this.values[slot] != null
               && (this.keys1[slot] != key1 || this.keys2[slot] != key2)) ) {

            slot++;
            slot %= this.keys1.length;
        }
        
        // A null slot ends the chain, because every insert probing from this home slot would have
        // stopped there.
        if(this.values[slot] == null) {
            return -1;
        }
        else {
            return slot;
        }
    }
    
    private int findInsertPoint(long key1, long key2) {
    // The upper layer does not allow size that equals length, so there always
    //   will be an empty slot for extending this open-addressing array
    // Return either an empty spot, or a spot with a value to replace.
        
        int slot = this.hash(key1, key2);
    
        // Unlike findKey, a tombstone whose stale keys equal the request stops the loop and is
        // reused; any other tombstone is stepped over, so the result is that tombstone, the live
        // match, or the first null slot.
        while(     this.values[slot] != null
               && (this.keys1[slot] != key1 || this.keys2[slot] != key2) ) {

            slot++;
            slot %= this.keys1.length;
        }
        
        return slot;
    }

    public Value get(long key1, long key2) {

        int slot = this.findKey(key1, key2);
        
        if(slot == -1) {
            return null;
        }
        else {
            @SuppressWarnings("unchecked")
            Value value = (Value)this.values[slot];
            return value;
        }
    }
    
    public Value put(long key1, long key2, Value value) {
    // Returns previous value or null.

        if(value == null) throw new IllegalArgumentException();
    
        int slot = this.findInsertPoint(key1, key2);
        
    @SuppressWarnings({"unchecked"})

        Value previousValue = (this.values[slot] == null || this.values[slot] == this.deleted) ? null : (Value)this.values[slot];
        
        if(this.values[slot] == null || this.values[slot] == this.deleted) {
        // empty or deleted slot filling
        
            this.count++;
        }

        // Reusing a tombstone raises count but not countIncludingDeleted, because that slot was
        // already counted as used; only a null slot adds to both.
        if(this.values[slot] == null) {
            this.countIncludingDeleted++;
        }

        this.keys1[slot]  = key1;
        this.keys2[slot] = key2;
        this.values[slot] = value;
        
        // The check runs after the write, so the new entry moves with the rest. Example from the
        // test: 5 slots with one live entry and two tombstones, plus a new entry in a null slot,
        // give 4/5 = 0.8, so the table is rebuilt.
        if((float)this.countIncludingDeleted / this.keys1.length > LongLongMap.GROW_FACTOR) {
            this.rehash();
        }
        
        return previousValue;
    }
    
    /**
     * Only count drops and the tombstone stays, so countIncludingDeleted keeps rising with churn
     * until a later put crosses the threshold and rehash clears the tombstones.
     */
    public Value removeItemWithKey(long key1, long key2) {
    // Returns removed value or null.  Does not fix holes, so not suitable for heavy removal/insertion.
    
        int slot = this.findKey(key1, key2);
        
        if(slot == -1) {
            return null;
        }
        else {
            Value value = (Value)this.values[slot];
            
            this.values[slot] = this.deleted;
        
            this.count--;
            
            return value;
        }
    }

    private void rehash() {

        // The size grows only when live entries alone exceed the threshold; otherwise the table is
        // rebuilt at its current length, just to drop tombstones. Growth is 2n+1, so 5 becomes 11
        // and 11 becomes 23.
        int newSlots = this.keys1.length;
        
        if((float)this.count / this.keys1.length > LongLongMap.GROW_FACTOR) {
            newSlots *= 2;
            newSlots++;
        }
    
        long   oldKeys1[]  = this.keys1;
        long   oldKeys2[] = this.keys2;
        Object oldValues[] = this.values;
        
        this.keys1  = new long[newSlots];
        this.keys2 = new long[newSlots];
        this.values = new Object[newSlots];
        
        this.countIncludingDeleted = this.count;    // since no deleted values are in table now
        
        for(int i = 0; i < oldValues.length; i++) {
        
            if(   oldValues[i] != null
               && oldValues[i] != this.deleted ) {
                                  
                // findInsertPoint now searches the new arrays, which start all null and receive
                // each key once, so every entry lands in the first free slot from its new home.
                int newSlot = this.findInsertPoint(oldKeys1[i], oldKeys2[i]);
                
                this.keys1[newSlot]  = oldKeys1[i];
                this.keys2[newSlot] = oldKeys2[i];
                this.values[newSlot] = oldValues[i];
            }
        }
    }
    
    /**
     * Only values are reset: stale keys remain but are unreachable because null marks each slot
     * empty, and the arrays keep their current length.
     */
    public void clear() {
    
        for(int i = 0; i < this.values.length; i++) {
            this.values[i] = null;
        }
        
        this.count = 0;
        this.countIncludingDeleted = 0;
    }
    
    /****************************************************************************
    *
    * Test Methods
    *
    ****************************************************************************/
    
    private static void check(boolean cond) {
    
        if(!cond) throw new RuntimeException("unit test fail");
    }
    
    /**
     * Recounts live and tombstone slots by scanning the table and compares the totals with both
     * counters, which put, removeItemWithKey, rehash and clear all adjust.
     */
    private void verifyState() {
    // Verify table structure.
        int totalActive = 0;
        int totalDeleted = 0;
        check(this.keys1.length == this.values.length);
        check(this.keys2.length == this.values.length);
        for(int i = 0; i < this.values.length; ++i) {
            if(this.values[i] == this.deleted) {
                totalDeleted ++;
            }
            else if (this.values[i] != null) {
                totalActive ++;
            }
        }
        check(totalActive == this.count);
        check(totalActive + totalDeleted == this.countIncludingDeleted);
    }
    
	/**
	 * Starts at capacity 5 so that collisions, wrap-around, tombstone reuse, a same-size rebuild
	 * and growth all happen within a few puts. Comparing strings with == works because each value
	 * checked is the same literal that was stored.
	 */
	private static void test() {
	
    	LongLongMap<String> table = new LongLongMap<String>(5);

		String s;
		boolean pass;
		
		check(table.size() == 0);
		check(table.isEmpty() == true);
		table.verifyState();
		
		/********************************************************************/

        pass = true;
        
        try {
            // put must throw before changing anything; verifyState and isEmpty below confirm that
            // the failed call left no trace.
            s = table.put(1, 0, null);
            pass = false;
        }
        catch(IllegalArgumentException ex) {}
        
        check(pass);
        table.verifyState();
        check(table.isEmpty() == true);
    
        /********************************************************************/
    
		check(table.get(1, 0) == null);
        
        s = table.put(1, 1, "a");
        table.verifyState();
        check(s == null);
        
        check(table.size() == 1);
        check(table.isEmpty() == false);
        
        check(table.get(1, 1) == "a");
        check(table.get(1, 0) == null);
        check(table.get(0, 1) == null);
        check(table.get(6, 1) == null);
        check(table.get(1, 6) == null);
        check(table.get(6, 6) == null);

        s = table.put(1, 3, "b");
        table.verifyState();
        check(s == null);
    
        check(table.size() == 2);
    
        check(table.get(1, 1) == "a");
        check(table.get(1, 3) == "b");
        check(table.get(1, 2) == null);
        check(table.get(2, 1) == null);
        check(table.get(3, 3) == null);
        
        /********************************************************************/
        // adding key that causes offset to wrap
		
		check(table.hash(1, 1) == table.hash(6, 1));	// table size is 5, so these should be equal
		check(table.hash(1, 1) == table.hash(6, 11));	// sum is 17, which is equal to 2 for 5 buckets
		
        // (6,1) also hashes to 2, where (1,1) sits, so it probes forward and lands in slot 3.
        s = table.put(6, 1, "c");
        table.verifyState();
        check(s == null);
        
        check(table.size() == 3);
        
        check(table.get(1, 1) == "a");
        check(table.get(6, 1) == "c");
        check(table.get(6, 11) == null);
        check(table.get(1, 2) == null);
        check(table.get(1, 3) == "b");
        check(table.get(6, 4) == null);
        
        /********************************************************************/
        // removing key (simple case)
        
        s = table.removeItemWithKey(1, 1);
        table.verifyState();
        check(s == "a");
        
        check(table.size() == 2);
        
        check(table.get(1, 1) == null);
        check(table.get(6, 1) == "c");
        check(table.get(1, 2) == null);
        check(table.get(6, 11) == null);

		// removing key that is aleady absent
        
        s = table.removeItemWithKey(1, 1);
        table.verifyState();
        check(s == null);
        
        check(table.size() == 2);
        
        check(table.get(1, 1) == null);
        check(table.get(6, 1) == "c");
        
        check(table.get(2, 1) == null);
		
        /********************************************************************/
        // removing key that wraps 
        
        s = table.put(1, 1, "a");
        // (1,1) probes to its own tombstone in slot 2 and reuses it, so count rises to 3 while
        // countIncludingDeleted stays at 3.
        table.verifyState();
        check(s == null);
        
        check(table.size() == 3);
        
        check(table.get(1, 1) == "a");
        check(table.get(6, 1) == "c");
        check(table.get(11, 1) == null);	// (1 + 1) and (6 + 1) also evaluate to 2, but we don't know that to be true
        check(table.get(11, 6) == null);
        
        // remove items and check that remaining items are not forgotten
		
        s = table.removeItemWithKey(1, 1);
        table.verifyState();
        check(s == "a");
        
        check(table.size() == 2);
        
        s = table.removeItemWithKey(1, 3);
        table.verifyState();
        check(s == "b");
        
        check(table.size() == 1);
        
        s = table.removeItemWithKey(6, 1);
        table.verifyState();
        check(s == "c");
        
        check(table.size() == 0);
		
        /********************************************************************/
        // performing all these operations again with same set of keys would preserve correctness 
		// even if the above post-test state has a hole
		for (int i = 0; i < 20; ++i)
			for (int j = 0; j < 20; ++j)
				check(table.get(i, j) == null);
        
		s = table.put(1, 1, "a");
        // After the removals, all three used slots are tombstones; (1,1) reuses slot 2 again,
        // giving count 1 with countIncludingDeleted still 3.
        table.verifyState();
        check(s == null);
        
        check(table.size() == 1);
        
        check(table.get(1, 1) == "a");
        
        s = table.put(4, 1, "b");
        // (4,1) hashes to 0, a null slot, making 4 of 5 slots used; only 2 are live, so rehash
        // rebuilds at 5 slots and countIncludingDeleted falls to 2.
        table.verifyState();
        check(s == null);

        check(table.size() == 2);
        
        check(table.get(1, 1) == "a");
        check(table.get(4, 1) == "b");

        check(table.get(0, 1) == null);
        check(table.get(2, 1) == null);
        check(table.get(1, 3) == null);
        check(table.get(1, -5) == null);	// (1 - 5) is negative 
        check(table.get(1, 6) == null);
        check(table.get(1, -1) == null);	// (1 - 1) is zero
        
        s = table.put(6, 1, "c");
        table.verifyState();
        check(s == null);

        check(table.size() == 3);
        
        check(table.get(1, 1) == "a");
        check(table.get(6, 1) == "c");
        check(table.get(11, 1) == null);	// (1 + 1) and (6 + 1) also evaluate to 2, but we don't know that to be true
        check(table.get(11, 6) == null);
        
        check(table.get(0, 2) == null);
        check(table.get(4, 1) == "b");
        check(table.get(1, 3) == null);
        check(table.get(1, 5) == null);
        
        s = table.put(7, 7, "d");
        // (7,7) hashes to 14 % 5 = 4; this put leaves 4 live entries in 5 slots, 0.8, so rehash
        // also grows the table to 11, and the later puts reach 7 of 11.
        table.verifyState();
        check(s == null);

        s = table.put(19, 0, "e");
        table.verifyState();
        check(s == null);

        // negative key with positive sum
        s = table.put(-8, 4, "f");
        table.verifyState();
        check(s == null);

        check(table.size() == 6);
        
        check(table.get(1, 1) == "a");
        check(table.get(4, 1) == "b");
        check(table.get(6, 1) == "c");
        check(table.get(7, 7) == "d");
        check(table.get(19, 0) == "e");
        check(table.get(-8, 4) == "f");

        check(table.get(11, 1) == null);
        check(table.get(11, 6) == null);
        check(table.get(5, 1) == null);
        check(table.get(1, 5) == null);
        check(table.get(2, 0) == null);
        check(table.get(18, 0) == null);
        check(table.get(12, 13) == null);
        check(table.get(-19, -10) == null);

    	/********************************************************************/
    	
		s = table.put(1, 2, "e");
        table.verifyState();
        check(s == null);

        check(table.size() == 7);
        
        check(table.get(1, 2) == "e");
        check(table.get(19, 0) == "e");
        check(table.get(-8, 4) == "f");
        check(table.get(3, 3) == null);
        check(table.get(4, 1) == "b");
        check(table.get(11, 1) == null);
        check(table.get(13, 6) == null);
        check(table.get(8, -12) == null);
        check(table.get(30, 1) == null);

    	/********************************************************************/

		// replace one of the items and check that others are still present
		// this covers the problem of replacing in open address array
		
		s = table.put(1, 2, "f");
        table.verifyState();
        check(s == "e");

        check(table.size() == 7);
        
        check(table.get(1, 2) == "f");
        check(table.get(19, 0) == "e");
        check(table.get(1, 1) == "a");
        check(table.get(4, 1) == "b");
        check(table.get(3, 3) == null);
        check(table.get(11, 6) == null);
        check(table.get(13, 7) == null);
        check(table.get(8, -10) == null);
        check(table.get(30, -28) == null);

		// removing keys that are absent leaves the other items in place
		
		s = table.removeItemWithKey(11, 6);
        table.verifyState();
        check(s == null);
		
        check(table.size() == 7);
        
        check(table.get(1, 2) == "f");
        check(table.get(19, 0) == "e");
        check(table.get(1, 1) == "a");
        check(table.get(4, 1) == "b");
        check(table.get(3, 3) == null);
        check(table.get(11, 6) == null);
        check(table.get(13, 7) == null);
        check(table.get(8, -10) == null);
        check(table.get(30, -28) == null);
		
		s = table.removeItemWithKey(18, -18);
        table.verifyState();
        check(s == null);
		
        check(table.size() == 7);
        
        check(table.get(1, 2) == "f");
        check(table.get(19, 0) == "e");
        check(table.get(1, 1) == "a");
        check(table.get(4, 1) == "b");
        check(table.get(3, 3) == null);
        check(table.get(11, 6) == null);
        check(table.get(13, 7) == null);
        check(table.get(8, -10) == null);
        check(table.get(30, -28) == null);
		
    	/********************************************************************/
    	
		table.clear();
        // clear keeps the 11 slots, so the lookups below probe a larger table that is now empty.
        table.verifyState();
    
        check(table.size() == 0);
        
        for(int i = 0; i < 20; i++) {
            for(int j = 0; j < 20; j++) {
                check(table.get(i, j) == null);
            }        
        }
        
    	/********************************************************************/
		
		Debug.print("LongLongMap unit tests passed.");
	}
}
