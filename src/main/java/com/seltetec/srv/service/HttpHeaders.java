/*
 * Buffers a response's status, content type and headers so the whole set can be logged through
 * toString and then written with apply. The status starts at 200, and a null content type is
 * neither applied nor printed.
 */
package com.seltetec.srv.service;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Response status and headers collected before any of them is written, so they can be logged
 * and then applied in one go.
 */
class HttpHeaders {

	private int status = HttpServletResponse.SC_OK;
	private String contentType;
	/**
	 * A LinkedHashMap keeps insertion order, so apply and toString emit headers in the order each
	 * was first set, even when a later call replaces its value.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public void setStatus(int status) {
		this.status = status;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * A header set twice keeps the last value.
	 */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Must run before the body is written, because the servlet container ignores headers set after
	 * the response is committed.
	 */
	public void apply(HttpServletResponse res) {
		res.setStatus(status);
		if (contentType != null) {
			res.setContentType(contentType);
		}
		for (Map.Entry<String, String> e : headers.entrySet()) {
			res.setHeader(e.getKey(), e.getValue());
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Status: ").append(status).append('\n');
		if (contentType != null) {
			sb.append("Content-Type: ").append(contentType).append('\n');
		}
		for (Map.Entry<String, String> e : headers.entrySet()) {
			sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
		}
		return sb.toString();
	}
}
