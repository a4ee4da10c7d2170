/*
 * Wraps a filesystem path that callers read through getInputStream, which opens a new
 * FileInputStream on each call, and that dispose deletes from disk.
 */
package com.seltetec.srv.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Pipe {

	public final String path;

	public Pipe(String path) {
		this.path = path;
	}

	public void dispose() {
		new File(path).delete();
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(path);
	}

}
