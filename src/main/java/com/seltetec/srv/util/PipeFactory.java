/*
 * Selects one PipeMaker through ServiceLoader at construction and passes every getPipe request on
 * to it.
 */
package com.seltetec.srv.util;

import java.io.IOException;
import java.util.ServiceLoader;

public class PipeFactory {

	private final PipeMaker maker;

	public PipeFactory() {
		ServiceLoader<PipeMaker> loader = ServiceLoader.load(PipeMaker.class);
		// Takes the first provider found; if none is registered, next() throws
		// NoSuchElementException and construction fails.
		maker = loader.iterator().next();
	}

	public Pipe getPipe() throws IOException {
		return maker.createPipe();
	}

}
