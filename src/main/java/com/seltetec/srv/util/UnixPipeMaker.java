/*
 * Creates a FIFO by running mkfifo and waiting for it to exit, then wraps the path in a Pipe.
 */
package com.seltetec.srv.util;

import com.seltetec.srv.Cfg;
import com.seltetec.util.Digester;

import java.io.File;
import java.io.IOException;

/**
 * Named pipes of Unix systems: mkfifo makes a FIFO under the temporary folder, which Pipe opens
 * as a file and deletes on dispose.
 */
public class UnixPipeMaker implements PipeMaker {

	@Override
	public Pipe createPipe() throws IOException {
		// A random UID gives each call a distinct name.
		String path = new File(Cfg.TMP_DIR, "sms-" + Digester.randomUID()).getPath();
		// Mode 600 gives access to the owner only; the output is discarded, so only the exit code
		// tells whether it worked.
		Process p = new ProcessBuilder("mkfifo", "-m", "600", path)
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start();
		int rc;
		try {
			rc = p.waitFor();
		} catch (InterruptedException e) {
			// Kills the child and sets the interrupt flag again before failing.
			p.destroy();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted creating named pipe: " + path);
		}
		if (rc != 0) {
			throw new IOException("Error creating named pipe: " + path + " (mkfifo exit " + rc + ")");
		}
		return new Pipe(path);
	}
}
