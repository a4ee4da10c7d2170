/*
 * Null fallbacks, and a walk up an exception's chain of causes.
 */
package com.seltetec.util;

/**
 * Static language helpers.
 */
public final class Lang {

	private Lang() {
	}

	public static <T> T nvl(T value, T def) {
		return value != null ? value : def;
	}

	/**
	 * The first of the values that is not null, or null when all are.
	 */
	public static <T> T nvl(T value, T def1, T def2) {
		return value != null ? value : def1 != null ? def1 : def2;
	}

	/**
	 * True when t or any throwable in its chain of causes is of the given class.
	 */
	public static boolean hasCause(Throwable t, Class<? extends Throwable> cls) {
		// Follows getCause until null; a null t gives false, and a subclass of cls also matches
		// because isInstance is used.
		while (t != null) {
			if (cls.isInstance(t)) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}
}
