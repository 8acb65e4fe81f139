/*
 * A growable list of primitive ints that keeps its values in a backing array, with size tracked
 * separately in count. add grows the array when it is full, removeItemAt shifts later values left,
 * and find and removeItemWithValue search linearly. write and read use a count-then-values binary
 * format. In debug builds, loading the class runs test, which exercises these methods.
 */
package com.brisalio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//A simple, non-generic, array-based list of primitive ints.
public class IntList {
	
	static {
		// Runs at class load, so in debug builds a broken change throws RuntimeException on the
		// class's first use.
		if (Debug.DEBUG) {
			test();
		}
	}
	
	/**
	 * Only items[0..count) are live; slots from count up to the array length hold stale or zero
	 * values.
	 */
	private int count;
	private int[] items;
	
	public IntList(int initial_capacity) {
		// A requested capacity of 0 becomes 1. A negative capacity throws
		// NegativeArraySizeException when the array is allocated.
		if (initial_capacity == 0)
			initial_capacity = 1;
		count = 0;
		items = new int[initial_capacity];
	}
	
	public IntList() {
		this(1);
	}
	
	private static void check(boolean a) {
		if (!a)
			throw new RuntimeException("unit test fail");
	}
	
	public int size() {
		return count;
	}
	
	public boolean isEmpty() {
		return size() == 0;
	}

	public void clear() {
		// Only resets count; the array keeps its capacity and its old values, which get and find
		// can no longer reach.
		count = 0;
	}
	
	public int get(int i) {
		if (i >= count || i < 0) 
			throw new IndexOutOfBoundsException();
		return items[i];
	}
	
	private void grow() {
		int[] old_items = items;
		// The capacity becomes twice the old length plus one, so it goes 1, 3, 7, 15. The extra
		// slot means even an empty array grows.
		items = new int[items.length * 2 + 1];
		System.arraycopy(old_items, 0, items, 0, old_items.length);
	}
	
	public void add(int item) {
		// Starting from capacity 1, the second add grows the array to 3 and the fourth add grows
		// it to 7.
		if (count == items.length)
			grow();
		if (count < 0 || count > items.length)
			throw new RuntimeException();
		items[count++] = item;
	}
	
	public int find(int value) {
		// Returns the index of the first match, or -1 if the value is absent.
		for (int i = 0; i < count; ++i) {
			if (items[i] == value)
				return i;
		}
		return -1;
	}
	
	public int removeItemAt(int i) {
		if (i >= count || i < 0)
			throw new IndexOutOfBoundsException();
		int item = items[i];
		count--;
		// After the decrement, count - i is the number of values to the right of the removed one.
		// With 5 values and i = 1, count becomes 4 and the 3 values at indexes 2..4 move to 1..3.
		System.arraycopy(items, i + 1, items, i, count - i);
		return item;
	}
	
	public boolean removeItemWithValue(int value) {
		// Removes only the first occurrence; duplicates further along stay.
		int i = find(value);
		if (i == -1) {
			return false;
		} else {
			removeItemAt(i);
			return true;
		}
	}
	
	public void write(DataOutputStream out) throws IOException {
		// Writes the count followed by each live value as 4-byte big-endian ints; read expects
		// exactly this layout.
		out.writeInt(count);
		for (int i = 0; i < count; ++i) {
			out.writeInt(items[i]);
		}
	}
	
	public static IntList read(DataInputStream in) throws IOException {
		int count = in.readInt();
		// A negative count is rejected as corrupt input. Otherwise the count presizes the list so
		// no growth is needed, and a count of 0 still gets capacity 1.
		if (count < 0) 
			throw new IOException();
		IntList list = new IntList(count);
		for (int i = 0; i < count; ++i) {
			list.add(in.readInt());
		}
		return list;
	}
	
	/**
	 * Covers bounds checks on both sides, removal at the front, middle and end, clear, and removal
	 * by value, including values that are absent or already removed.
	 */
	private static void test() {
		// initial state of list
		IntList list = new IntList(1);
		check(list.size() == 0);
		check(list.isEmpty());

		// add one
		list.add(17);
		check(list.size() == 1);
		check(!list.isEmpty());
		check(list.get(0) == 17);
		boolean exceptionThrown = false;
		try {
			list.get(1);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);
		exceptionThrown = false;
		try {
			list.get(7);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);
		exceptionThrown = false;
		try {
			list.get(-4);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);

		// add more
		list.add(13);
		check(list.size() == 2);
		check(list.get(0) == 17);
		check(list.get(1) == 13);
		list.add(24);
		check(list.size() == 3);
		check(list.get(0) == 17);
		check(list.get(1) == 13);
		check(list.get(2) == 24);
		list.add(-25);
		check(list.size() == 4);
		check(list.get(0) == 17);
		check(list.get(1) == 13);
		check(list.get(2) == 24);
		check(list.get(3) == -25);
		list.add(5);
		check(list.size() == 5);
		check(list.get(0) == 17);
		check(list.get(1) == 13);
		check(list.get(2) == 24);
		check(list.get(3) == -25);
		check(list.get(4) == 5);
		exceptionThrown = false;
		try {
			list.get(5);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);
		exceptionThrown = false;
		try {
			list.get(12);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);
		exceptionThrown = false;
		try {
			list.get(-1);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);

		// remove at index
		check(list.removeItemAt(1) == 13);
		check(list.size() == 4);
		check(list.get(0) == 17);
		check(list.get(1) == 24);
		check(list.get(2) == -25);
		check(list.get(3) == 5);
		exceptionThrown = false;
		try {
			list.get(4);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);
		check(list.removeItemAt(0) == 17);
		check(list.size() == 3);
		check(list.get(0) == 24);
		check(list.get(1) == -25);
		check(list.get(2) == 5);
		exceptionThrown = false;
		try {
			list.get(3);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);
		check(list.removeItemAt(2) == 5);
		check(list.size() == 2);
		check(list.get(0) == 24);
		check(list.get(1) == -25);
		exceptionThrown = false;
		try {
			list.get(2);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);
		exceptionThrown = false;
		try {
			list.removeItemAt(2);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);
		exceptionThrown = false;
		try {
			list.removeItemAt(6);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);
		exceptionThrown = false;
		try {
			list.removeItemAt(-10);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);
		exceptionThrown = false;
		try {
			list.removeItemAt(-1);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);

		// clear
		list.clear();
		check(list.size() == 0);
		exceptionThrown = false;
		try {
			list.get(0);
		} catch (IndexOutOfBoundsException e) {
			exceptionThrown = true;
		}
		check(exceptionThrown);

		// remove values
		list.add(17);
		list.add(13);
		list.add(24);
		list.add(-25);
		list.add(5);
		check(list.size() == 5);
		check(list.get(0) == 17);
		check(list.get(1) == 13);
		check(list.get(2) == 24);
		check(list.get(3) == -25);
		check(list.get(4) == 5);
		check(list.removeItemWithValue(13));
		check(list.size() == 4);
		check(list.get(0) == 17);
		check(list.get(1) == 24);
		check(list.get(2) == -25);
		check(list.get(3) == 5);		
		check(!list.removeItemWithValue(0));
		check(list.size() == 4);
		check(list.get(0) == 17);
		check(list.get(1) == 24);
		check(list.get(2) == -25);
		check(list.get(3) == 5);
		check(list.removeItemWithValue(-25));
		check(list.size() == 3);
		check(list.get(0) == 17);
		check(list.get(1) == 24);
		check(list.get(2) == 5);
		check(list.removeItemWithValue(17));
		check(list.size() == 2);
		check(list.get(0) == 24);
		check(list.get(1) == 5);
		check(!list.removeItemWithValue(17));
		check(list.size() == 2);
		check(list.get(0) == 24);
		check(list.get(1) == 5);
		check(list.removeItemWithValue(5));
		check(list.size() == 1);
		check(list.get(0) == 24);
		check(list.removeItemWithValue(24));
		check(list.size() == 0);
		check(!list.removeItemWithValue(24));
		check(list.size() == 0);

		Debug.print("IntList unit tests passed.");
	}
}
