/*
 * Checks the text of SysInfo.format: the SysInfo: heading and product line first, java.version as
 * an indented key = value line, and a blank line at the end.
 */
package com.seltetec.srv.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SysInfoTest {

	@Test
	void reportListsTheSystemInOneSection() {
		String text = new SysInfo().format();
		assertTrue(text.startsWith("SysInfo:\n  selteTec = 1.7.5\n"), text);
		assertTrue(text.contains("\n  java.version = " + System.getProperty("java.version") + "\n"), text);
		assertTrue(text.endsWith("\n\n"), text);
	}
}
