package com.dalromex.easicall.util;

import java.util.Collection;
import java.util.Vector;

/**
 * A Vector that can copy itself to an array of its element type, which subclasses create.
 */
public abstract class ArrayVector<T> extends Vector<T> {

	public ArrayVector() {
		super();
	}

	public ArrayVector(int initialCapacity) {
		super(initialCapacity);
	}

	public ArrayVector(int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
	}

	public ArrayVector(Collection<? extends T> collection) {
		super(collection);
	}

	public abstract T[] createArray(int size);

	public synchronized T[] getArray() {
		return toArray(createArray(size()));
	}
}
