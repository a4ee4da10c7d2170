/*
 * Maps TransferMode.DLNA.ORG header values to modes; MAP is built once from the constant names, so
 * lookup is exact-case and an unknown value gives null.
 */
package com.seltetec.srv.dlna;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The TransferMode.DLNA.ORG header values; the names are the values as sent.
 */
public enum DlnaTransferMode {
	Streaming, Interactive, Background;

	/**
	 * Header value to mode.
	 */
	public static final Map<String, DlnaTransferMode> MAP;

	static {
		final Map<String, DlnaTransferMode> map = new HashMap<String, DlnaTransferMode>();
		for (final DlnaTransferMode mode : values()) {
			map.put(mode.name(), mode);
		}
		MAP = Collections.unmodifiableMap(map);
	}
}
