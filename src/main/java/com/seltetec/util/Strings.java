/*
 * String helpers that accept null: tests, splits, joins, length caps, file extensions, number
 * parsing and hex output. Splits search with indexOf rather than regular expressions, so
 * delimiters are taken literally.
 */
package com.seltetec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static string helpers. All of them take null where the callers may pass it.
 */
public final class Strings {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Strings() {
	}

	public static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	public static String nvl(String s, String def) {
		return s != null ? s : def;
	}

	public static String trim(String s) {
		return s != null ? s.trim() : null;
	}

	/**
	 * Builds one string from the parts, each through String.valueOf.
	 */
	public static String concat(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	/**
	 * Returns the varargs array itself, so a list of values can be passed where an Object[] is
	 * wanted.
	 */
	public static Object[] toArray(Object... items) {
		return items;
	}

	/**
	 * No delimiter goes before the first item; null items print as null.
	 */
	public static String join(Object[] items, String delim) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(delim);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/**
	 * A delimiter is added only when another item follows, so an empty collection gives empty
	 * text.
	 */
	public static String join(Collection<?> items, String delim) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = items.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(delim);
			}
		}
		return sb.toString();
	}

	public static List<String> fastSplit(String s, char delim) {
		return fastSplit(s, delim, false);
	}

	/**
	 * Splits at every delim and keeps empty parts, so "a||b" gives [a, "", b]. With dropLast the
	 * delimiter ends each part rather than separating them: the empty part after a final delimiter
	 * is left out, so "a\n\n" gives [a, ""] and "\n" gives [""]. The list is mutable.
	 */
	public static List<String> fastSplit(String s, char delim, boolean dropLast) {
		List<String> list = new ArrayList<String>();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(delim, start)) != -1) {
			list.add(s.substring(start, pos));
			start = pos + 1;
		}
		// Without dropLast the rest is always added, so "" gives [""] and "a|" gives [a, ""]; with
		// dropLast an empty rest is left out, so "" gives an empty list.
		if (!dropLast || start < s.length()) {
			list.add(s.substring(start));
		}
		return list;
	}

	/**
	 * Splits at the first delim into two parts. Without a delim the second part is null, so "a=b"
	 * gives [a, b], "a=" gives [a, ""] and "a" gives [a, null].
	 */
	public static String[] fastCharSingleSplit(String s, char delim) {
		int pos = s.indexOf(delim);
		if (pos == -1) {
			return new String[] { s, null };
		}
		return new String[] { s.substring(0, pos), s.substring(pos + 1) };
	}

	/**
	 * The text before the first delim, or the whole text when there is none.
	 */
	public static String firstPart(String s, char delim) {
		int pos = s.indexOf(delim);
		return pos == -1 ? s : s.substring(0, pos);
	}

	/**
	 * Caps s at max characters: a longer text is cut and ends with the suffix, so the result is
	 * never longer than max.
	 */
	public static String max(String s, int max, String suffix) {
		if (s == null || s.length() <= max) {
			return s;
		}
		// The suffix takes the last places: 10 characters with max 6 and suffix "..." give the
		// first 3 characters plus "...".
		int cut = Math.max(0, max - suffix.length());
		return s.substring(0, cut) + suffix;
	}

	/**
	 * The lower-case extension of a file name or path, without the dot; null when the last name
	 * has none.
	 */
	public static String getExtension(String path) {
		if (path == null) {
			return null;
		}
		int dot = path.lastIndexOf('.');
		// Both / and \ count as separators, so paths in either style work.
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		// No extension when the dot is in a folder name, starts the last name (.profile) or ends
		// the path (a.); for "dir.x/file" dot is 3 and sep is 5, so null.
		if (dot <= sep + 1 || dot == path.length() - 1) {
			return null;
		}
		return path.substring(dot + 1).toLowerCase();
	}

	public static boolean hasExtension(File file, String[] exts) {
		String ext = getExtension(file.getName());
		if (ext == null) {
			return false;
		}
		for (String e : exts) {
			// Compared ignoring case, so "JPG" in exts matches.
			if (ext.equalsIgnoreCase(e)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The number in s, or null when s is null or not an integer.
	 */
	public static Integer parseInt(String s) {
		if (s == null) {
			return null;
		}
		try {
			// Trimmed first, so " 42 " gives 42; overflow or a lone sign gives null.
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String byte2hex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The high nibble is masked after the shift because a negative byte shifts in sign
			// bits; -1 gives "ff".
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
