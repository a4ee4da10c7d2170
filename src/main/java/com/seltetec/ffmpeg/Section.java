/*
 * Parses key=value lines into two maps, plain values and TAG: metadata, and offers typed readers
 * over them. Subclasses only name the keys. Each reader maps a missing, "N/A" or unparseable value
 * to 0 or null instead of throwing.
 */
package com.seltetec.ffmpeg;

import com.seltetec.srv.file.Rational;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The key=value lines of one section of ffprobe's output. Values ffprobe does not know read
 * "N/A"; they count as missing.
 */
abstract class Section {

	private static final String TAG = "TAG:";
	private static final String NA = "N/A";

	private final Map<String, String> values = new HashMap<String, String>();

	/** The TAG: lines, keys lower-cased and without the prefix, in their order. */
	private final Map<String, String> meta = new LinkedHashMap<String, String>();

	Section(List<String> lines) {
		for (String line : lines) {
			int pos = line.indexOf('=');
			// Lines with no '=' or starting with it, such as "[STREAM]" and "[/STREAM]", are
			// skipped.
			if (pos < 1) continue;
			String key = line.substring(0, pos);
			// Only the first '=' splits, so a value may itself contain '='; a repeated key keeps
			// its last value.
			String value = line.substring(pos + 1);
			if (key.startsWith(TAG)) {
				// "TAG:Language=eng" is stored as "language" with value "eng"; tag values are kept
				// even when they read "N/A".
				meta.put(key.substring(TAG.length()).toLowerCase(), value);
			}
			else if (!value.equals(NA)) {
				values.put(key, value);
			}
		}
	}

	String get(String key) {
		return values.get(key);
	}

	Map<String, String> getMetaData() {
		return meta;
	}

	/**
	 * Microseconds; 0 when unknown.
	 */
	long getDuration() {
		return getTime("duration");
	}

	/**
	 * 0 when missing or not a number; "0x1e0" is read as hexadecimal.
	 */
	int getInt(String key) {
		String value = values.get(key);
		if (value == null) return 0;
		try {
			// "0x1e0" gives 480; a value beyond the int range gives 0.
			if (value.startsWith("0x")) return Integer.parseInt(value.substring(2), 16);
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A time given in seconds ("2.023000"), in microseconds; 0 when missing.
	 */
	long getTime(String key) {
		String value = values.get(key);
		if (value == null) return 0;
		try {
			// "2.023000" gives 2023000.
			return Math.round(Double.parseDouble(value) * 1000000);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A fraction written "25/1" or "16:9"; null when missing or its denominator is not positive,
	 * as AVRational.getRational gives.
	 */
	Rational getRational(String key) {
		String value = values.get(key);
		if (value == null) return null;
		int pos = value.indexOf('/');
		// The slash is looked for first, so "16:9" reaches the colon only because it has no slash.
		if (pos < 0) pos = value.indexOf(':');
		if (pos < 0) return null;
		try {
			int num = Integer.parseInt(value.substring(0, pos));
			int den = Integer.parseInt(value.substring(pos + 1));
			// "0/0" and "25/0" give null; a negative numerator is kept.
			return den > 0 ? new Rational(num, den) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
