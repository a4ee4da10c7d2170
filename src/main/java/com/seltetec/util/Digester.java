/*
 * Makes ids: digest hashes text to a fixed 32-hex-digit id, and randomUID returns a fresh random
 * UUID string on each call.
 */
package com.seltetec.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Stable ids made from text, and random ids.
 */
public final class Digester {

	private Digester() {
	}

	/**
	 * The MD5 of the UTF-8 bytes of s as 32 lower-case hex digits: the same text always gives the
	 * same id.
	 */
	public static String digest(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return Strings.byte2hex(md.digest(s.getBytes(UTF8.CHARSET)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public static String randomUID() {
		return UUID.randomUUID().toString();
	}
}
