/*
 * Service interface that PipeFactory discovers through ServiceLoader to produce Pipe instances.
 */
package com.seltetec.srv.util;

import java.io.IOException;

public interface PipeMaker {

	public Pipe createPipe() throws IOException;

}
