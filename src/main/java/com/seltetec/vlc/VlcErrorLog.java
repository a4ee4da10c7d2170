/*
 * Drains the given stream line by line on its own daemon thread and logs each non-empty line as a
 * warning, stopping at end of stream or on the first read error.
 */
package com.seltetec.vlc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;

/**
 * Logs each line the VLC program writes to its standard error until the stream ends.
 */
class VlcErrorLog extends Thread {
	private final InputStream is;
	private final Logger log;

	VlcErrorLog(InputStream is, Logger log) {
		super("VLC stderr");
		// Daemon, so a reader still blocked on a stream that never ends does not keep the JVM from
		// exiting.
		setDaemon(true);
		this.is = is;
		this.log = log;
	}

	@Override
	public void run() {
		try {
			// No charset is given, so bytes are decoded with the platform default.
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line = in.readLine())!=null) {
				if(line.length() > 0)
					log.warn("VLC: {}", line);
			}
		} catch(IOException e) {
			// the stream closes with the process
		}
	}
}
