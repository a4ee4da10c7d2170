/*
 * One shared UTF-8 Charset for converting between bytes and text.
 */
package com.seltetec.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class UTF8 {

	public static final Charset CHARSET = StandardCharsets.UTF_8;

	private UTF8() {
	}
}
