/*
 * Presents a pipe handle as a blocking InputStream by calling ReadFile synchronously, with no
 * overlapped structure. Each call reuses the count and single fields, so concurrent reads on one
 * stream would share them.
 */
package com.seltetec.gui.win;

import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.InputStream;

public class WinPipeInputStream extends InputStream {

  private final WinNT.HANDLE handle;
  private final IntByReference count = new IntByReference();
  private final byte[] single = new byte[1];

  public WinPipeInputStream(WinNT.HANDLE handle) {
    super();
    this.handle = handle;
  }

  @Override
  public int available() throws IOException { return -1; }

  @Override
  public int read() throws IOException {
    if (Kernel32.INSTANCE.ReadFile(handle, single, 1, count, null)) {
      // A successful read that returns zero bytes is treated as end of stream.
      if (count.getValue() == 0) {
        return -1;
      } else {
        // Masking turns the signed byte into the range 0..255, so byte -16 becomes 240.
        return single[0] & 0xFF;
      }
    } else {
      throw new IOException("Error ReadFile");
    }
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // ReadFile always writes from index 0, so read into a scratch buffer for a non-zero offset
    byte[] buf = off == 0 ? b : new byte[len];
    if (Kernel32.INSTANCE.ReadFile(handle, buf, len, count, null)) {
      int n = count.getValue();
      // Copies only the bytes ReadFile reported, leaving the rest of b untouched.
      if (buf != b && n > 0) {
        System.arraycopy(buf, 0, b, off, n);
      }
      return n;
    } else {
      throw new IOException("Error ReadFile");
    }
  }

}

// EOF
