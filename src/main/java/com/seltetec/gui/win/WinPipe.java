/*
 * Wraps an open named-pipe handle with its path. Each getInputStream call returns a new stream
 * over that same handle, and only dispose closes it.
 */
package com.seltetec.gui.win;

import com.seltetec.srv.util.Pipe;
import com.sun.jna.platform.win32.WinNT;

import java.io.IOException;
import java.io.InputStream;

public class WinPipe extends Pipe {

  private final WinNT.HANDLE handle;

  public WinPipe(String path, WinNT.HANDLE handle) {
    super(path);
    this.handle = handle;
  }

  @Override
  public void dispose() {
    Kernel32.INSTANCE.CloseHandle(handle);
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return new WinPipeInputStream(handle);
  }

}

// EOF
