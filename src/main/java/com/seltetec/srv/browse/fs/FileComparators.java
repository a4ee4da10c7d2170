/*
 * Orders listing entries by name. Case is ignored first, and a case-sensitive comparison then
 * breaks ties, so only identical names compare as equal.
 */
package com.seltetec.srv.browse.fs;

import java.io.File;
import java.util.Comparator;

/**
 * Listing orders: by name, ignoring case first; a top folder entry goes by its alias when it has
 * one, since that is the title it shows.
 */
final class FileComparators {

	static final Comparator<File> Name = new Comparator<File>() {
		@Override
		public int compare(final File f1, final File f2) {
			return compareNames(f1.getName(), f2.getName());
		}
	};

	static final Comparator<TopFileData> NameForTopFileData = new Comparator<TopFileData>() {
		@Override
		public int compare(final TopFileData t1, final TopFileData t2) {
			return compareNames(title(t1), title(t2));
		}
	};

	private FileComparators() {
	}

	private static String title(final TopFileData top) {
		return top.hasAlias() ? top.alias : top.file.getName();
	}

	private static int compareNames(final String n1, final String n2) {
		final int rv = String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
		// Example: "Apple" and "apple" tie when case is ignored, and then 'A' (65) sorts before
		// 'a' (97), so "Apple" comes first.
		return rv != 0 ? rv : n1.compareTo(n2);
	}

}
