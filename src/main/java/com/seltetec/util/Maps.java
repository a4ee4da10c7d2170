/*
 * Each factory copies its arguments into a new collection that callers may change.
 */
package com.seltetec.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static factories of mutable collections.
 */
public final class Maps {

	private Maps() {
	}

	@SafeVarargs
	public static <T> List<T> arrayList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	@SafeVarargs
	public static <T> Set<T> hashSet(T... items) {
		return new HashSet<T>(Arrays.asList(items));
	}

	/**
	 * The items alternate key, value, key, value...
	 */
	@SafeVarargs
	public static <T> Map<T, T> hashMap(T... items) {
		Map<T, T> map = new HashMap<T, T>();
		// Stops before an unpaired last item, which is dropped; a repeated key keeps its last
		// value, so (a, 1, a, 2) maps a to 2.
		for (int i = 0; i + 1 < items.length; i += 2) {
			map.put(items[i], items[i + 1]);
		}
		return map;
	}
}
