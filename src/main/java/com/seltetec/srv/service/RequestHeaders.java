/*
 * Case-insensitive header map, built either from a servlet request or from a map of parsed
 * headers, with a helper that picks the name the client gives itself.
 */
package com.seltetec.srv.service;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Headers of an HTTP request or of an SSDP message, looked up by name in any case. Renderer
 * providers read them to tell devices apart.
 */
public class RequestHeaders {

	private static final String USER_AGENT = "User-Agent";
	private static final String SERVER = "Server";

	/**
	 * CASE_INSENSITIVE_ORDER lets get("user-agent") find a header that was sent as User-Agent.
	 */
	private final Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * A header sent more than once keeps its first value.
	 */
	public RequestHeaders(HttpServletRequest req) {
		Enumeration<?> names = req.getHeaderNames();
		// The servlet API allows getHeaderNames to return null when the container does not expose
		// headers, so the loop checks for null.
		while (names != null && names.hasMoreElements()) {
			String name = (String) names.nextElement();
			map.put(name, req.getHeader(name));
		}
	}

	public RequestHeaders(Map<String, String> headers) {
		// Keys that differ only in case collapse into one entry, which keeps the value putAll
		// meets last.
		map.putAll(headers);
	}

	public String get(String name) {
		return map.get(name);
	}

	/**
	 * The product the client names itself by: User-Agent of an HTTP request, SERVER of an SSDP
	 * message. Null when it sends neither.
	 */
	public String getClientName() {
		String name = map.get(USER_AGENT);
		// A blank User-Agent counts as absent, so a value of "  " falls through to SERVER.
		if (name == null || name.trim().length() == 0) {
			name = map.get(SERVER);
		}
		return name != null ? name.trim() : null;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
