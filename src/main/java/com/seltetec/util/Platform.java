/*
 * Detects the OS once from the os.name property when the enum loads, and answers every later query
 * from that stored value.
 */
package com.seltetec.util;

/**
 * The operating system the program runs on: Windows, Mac OS, or any other.
 */
public enum Platform {
	WIN, MAC, OTHER;

	private static final Platform CURRENT = detect();

	private static Platform detect() {
		// Lower-cased so the prefix test ignores case; a missing property becomes empty text and
		// so OTHER.
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows")) {
			return WIN;
		}
		if (os.startsWith("mac")) {
			return MAC;
		}
		return OTHER;
	}

	public static Platform get() {
		return CURRENT;
	}

	public static boolean isWin() {
		return CURRENT == WIN;
	}

	public static boolean isMac() {
		return CURRENT == MAC;
	}

	/**
	 * The value given for the current platform.
	 */
	public static <T> T choose(T win, T mac, T other) {
		switch (CURRENT) {
			case WIN:
				return win;
			case MAC:
				return mac;
			default:
				return other;
		}
	}
}
