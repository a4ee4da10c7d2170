/*
 * Writes a multi-line dump of an HTTP request to a given logger, and builds that text only when
 * debug logging is on.
 */
package com.seltetec.srv.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * Debug output.
 */
public final class Debug {

	private Debug() {
	}

	/**
	 * Logs the request line and every request header at debug level.
	 */
	public static void debugHeaders(Logger log, HttpServletRequest req) {
		// Checked first so the text is never built when the debug output would be dropped anyway.
		if (!log.isDebugEnabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(req.getMethod()).append(' ').append(req.getRequestURI());
		if (req.getQueryString() != null) {
			sb.append('?').append(req.getQueryString());
		}
		sb.append(' ').append(req.getProtocol()).append(" from ").append(req.getRemoteAddr()).append('\n');
		// A header sent more than once gives one line per value, because getHeaders returns every
		// value of that name.
		for (Enumeration<?> names = req.getHeaderNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			for (Enumeration<?> values = req.getHeaders(name); values.hasMoreElements();) {
				sb.append(name).append(": ").append(values.nextElement()).append('\n');
			}
		}
		log.debug(sb.toString());
	}
}
