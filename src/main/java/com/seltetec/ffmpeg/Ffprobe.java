/*
 * Builds command lines for the bundled ffprobe and ffmpeg programs and runs them as child
 * processes, collecting what they write to standard output. An instance is made for one Action.
 * For INFO, setInput must be called before getLines so the input path is on the command line.
 * getLines turns the output into trimmed, non-empty lines for the section parsers, while run is
 * also called directly for raw output such as a JPEG.
 */
package com.seltetec.ffmpeg;

import com.seltetec.ffmpeg.lib.BaseLib;
import com.seltetec.util.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the bundled ffprobe program and gives what it writes to its standard output.
 */
final class Ffprobe {

	private static final Logger log = LoggerFactory.getLogger(Ffprobe.class);

	enum Action {
		/** The format and the streams of the input. */
		INFO,
		/** The formats ffprobe knows. */
		FORMATS
	}

	/**
	 * The programs sit where BaseLib.LIBPATH finds the libraries.
	 */
	private static final File DIR = new File(BaseLib.LIBPATH);

	private final Action action;
	private String input;

	Ffprobe(Action action) {
		this.action = action;
	}

	void setInput(String input) {
		this.input = input;
	}

	/**
	 * The path of one of the bundled programs, "ffprobe" or "ffmpeg".
	 */
	static String getProgram(String name) {
		// On Windows the ".exe" suffix is added, so "ffprobe" resolves to ffprobe.exe inside DIR.
		return new File(DIR, Platform.isWin() ? name + ".exe" : name).getPath();
	}

	/**
	 * Runs ffprobe and returns its output lines, trimmed, without the empty ones; null when the
	 * program could not be run.
	 */
	List<String> getLines() {
		List<String> cmd = new ArrayList<String>();
		cmd.add(getProgram("ffprobe"));
		cmd.add("-loglevel");
		cmd.add("quiet");
		switch (action) {
			case INFO:
				cmd.add("-show_format");
				cmd.add("-show_streams");
				cmd.add(input);
				break;
			case FORMATS:
				cmd.add("-formats");
				break;
		}

		byte[] out = run(cmd.toArray(new String[cmd.size()]));
		if (out == null) return null;
		List<String> lines = new ArrayList<String>();
		// Splitting on "\n" and then trimming also drops the "\r" of Windows line ends, so
		// "a=1\r\n" yields "a=1".
		for (String line : new String(out, StandardCharsets.UTF_8).split("\n")) {
			line = line.trim();
			if (line.length() > 0) lines.add(line);
		}
		return lines;
	}

	/**
	 * Runs a program and gives what it writes to its standard output; null when it can't run.
	 */
	static byte[] run(String... cmd) {
		Process proc = null;
		try {
			// Standard error is discarded so the child never blocks on a full error pipe that
			// nobody reads.
			proc = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// Closing standard input gives the program end of input at once instead of leaving it
			// waiting.
			proc.getOutputStream().close();
			byte[] out;
			try (InputStream is = proc.getInputStream()) {
				// All output is read before waitFor; waiting first could stall once the program
				// fills the pipe buffer.
				out = is.readAllBytes();
			}
			// The exit code is not checked: whatever the program wrote is returned even when it
			// failed.
			proc.waitFor();
			return out;
		} catch (IOException e) {
			log.error("Error running {}: {}", cmd[0], e.toString());
			return null;
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			return null;
		} finally {
			// destroy ends the child when reading or waiting failed part way; after a normal exit
			// it is harmless.
			if (proc != null) proc.destroy();
		}
	}
}
