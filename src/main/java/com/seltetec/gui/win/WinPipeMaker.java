/*
 * Creates a duplex byte-mode named pipe under a random name in the local pipe namespace, with 8
 * KiB buffers each way and up to 255 instances. It returns the pipe as a WinPipe. A null or
 * invalid handle becomes an IOException naming the path.
 */
package com.seltetec.gui.win;

import com.seltetec.srv.util.Pipe;
import com.seltetec.srv.util.PipeMaker;
import com.seltetec.util.Digester;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

import java.io.IOException;

public class WinPipeMaker implements PipeMaker {

  @Override
  public Pipe createPipe() throws IOException {
    String path = "\\\\.\\pipe\\" + Digester.randomUID();
    WinNT.HANDLE handle = Kernel32.INSTANCE.CreateNamedPipeA(
      path,
      Kernel32.PIPE_ACCESS_DUPLEX,
      Kernel32.PIPE_TYPE_BYTE,
      255,
      8 * 1024,
      8 * 1024,
      0,
      null);
    if (handle == null || handle.equals(WinBase.INVALID_HANDLE_VALUE)) {
      throw new IOException("Error creating named pipe: " + path);
    }
    return new WinPipe(path, handle);
  }

}

// EOF
