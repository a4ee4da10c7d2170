/*
 * Subclasses fill sb through section, nv and endSection in order, then return its text from
 * format.
 */
package com.seltetec.util;

/**
 * Builds an indented plain-text report in sb: sections with a title, and name = value lines. Each
 * level indents by two spaces.
 */
public abstract class FormattedText {

	private static final String INDENT = "  ";

	protected final StringBuilder sb = new StringBuilder();

	public abstract String format();

	protected void section(int level, String title) {
		indent(level);
		sb.append(title).append(":\n");
	}

	protected void nv(int level, String name, Object value) {
		indent(level);
		// The value goes through StringBuilder.append, so null prints as null and objects use
		// toString.
		sb.append(name).append(" = ").append(value).append('\n');
	}

	/**
	 * Ends a section with an empty line.
	 */
	protected void endSection(int level) {
		sb.append('\n');
	}

	private void indent(int level) {
		for (int i = 0; i < level; i++) {
			sb.append(INDENT);
		}
	}
}
