/*
 * Pairs a file with an optional alias that serves as its title.
 */
package com.seltetec.srv.browse.fs;

import java.io.File;

/**
 * One entry of a top folder: a configured root, or a child of the roots when they are merged, with
 * the alias that titles it (null or blank when it has none).
 */
final class TopFileData {

	final File file;
	final String alias;

	TopFileData(final File file, final String alias) {
		this.file = file;
		this.alias = alias;
	}

	boolean hasAlias() {
		// An alias of only whitespace counts as none, so the title falls back to the file name.
		return alias != null && alias.trim().length() > 0;
	}

}
