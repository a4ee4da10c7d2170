/*
 * Checks that getPipe makes a named pipe at pipe.path, that text written to it reaches
 * getInputStream, and that dispose removes it.
 */
package com.seltetec.srv.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PipeFactoryTest {

	@Test
	void pipeIsANamedPipeThatCarriesDataAndGoesOnDispose() throws Exception {
		Pipe pipe = new PipeFactory().getPipe();
		File f = new File(pipe.path);
		assertTrue(f.exists() && !Files.isRegularFile(f.toPath()));
		// The writer runs on its own thread because opening a FIFO for writing blocks until a
		// reader opens it.
		Thread writer = new Thread(() -> {
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write("through the fifo".getBytes());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(pipe.getInputStream()))) {
			assertEquals("through the fifo", in.readLine());
		}
		writer.join();
		pipe.dispose();
		assertFalse(f.exists());
	}
}
