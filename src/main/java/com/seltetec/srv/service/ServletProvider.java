/*
 * Extension point through which extra servlets join the HTTP server, each paired with the path it
 * is mapped at.
 */
package com.seltetec.srv.service;

import java.util.Collection;

import javax.servlet.Servlet;

/**
 * Adds servlets to the HTTP server. Found through ServiceLoader, so implementations need a public
 * no-argument constructor; their servlets are mapped after the built-in ones.
 */
public interface ServletProvider {

	Collection<ServletData> getServletData();

	/**
	 * A servlet and the path it is mapped at, such as "/web/*".
	 */
	public static class ServletData {
		/**
		 * Public final fields; the holder has no behaviour of its own.
		 */
		public final Servlet servlet;
		public final String path;

		public ServletData(Servlet servlet, String path) {
			this.servlet = servlet;
			this.path = path;
		}
	}
}
