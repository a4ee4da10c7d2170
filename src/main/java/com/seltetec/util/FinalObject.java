/*
 * Wraps one value; volatile makes a set in one thread visible to a later get in another.
 */
package com.seltetec.util;

/**
 * A mutable holder that an inner class can change through a final variable.
 */
public class FinalObject<T> {

	private volatile T value;

	public FinalObject(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
