/*
 * Declares a JNA binding to the Windows kernel32 library. INSTANCE maps each method below by name
 * to the native function of the same name. The constants and structures supply the argument values
 * and memory layouts those functions expect. Callers use the power-state call to hold off sleep
 * and the named-pipe calls to create, read and close pipes.
 */
package com.seltetec.gui.win;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface Kernel32 extends WinNT {

  /**
   * Loaded once when the interface is first used, and every caller shares this one proxy.
   */
  public static final Kernel32 INSTANCE = (Kernel32)Native.loadLibrary("kernel32", Kernel32.class);
  public static final int ES_DISPLAY_REQUIRED  = 0x00000002;
  public static final int ES_SYSTEM_REQUIRED   = 0x00000001;
  /**
   * Written in hex, this value sets the int's sign bit, so it is negative in Java but reaches
   * Windows with the intended bit pattern.
   */
  public static final int ES_CONTINUOUS        = 0x80000000;
  public static final int ES_AWAYMODE_REQUIRED = 0x00000040;

  int SetThreadExecutionState(int flags);

  public static final int PIPE_ACCESS_DUPLEX = 0x00000003;
  public static final int PIPE_TYPE_BYTE = 0x00000000;

  public HANDLE CreateNamedPipeA(
    String lpName,                   // address of the pipe name
    int dwOpenMode,                  // pipe open mode
    int dwPipeMode,                  // pipe-specific modes
    int nMaxInstances,               // maximum number of instances
    int nOutBufferSize,              // output buffer size, in bytes
    int nInBufferSize,               // input buffer size, in bytes
    int nDefaultTimeOut,             // time-out interval, in milliseconds
    SECURITY_ATTRIBUTES securityAttributes // address of security attributes
    );

  class SECURITY_ATTRIBUTES extends Structure {
    public int nLength = size();
    public Pointer lpSecurityDescriptor;
    public boolean bInheritHandle;

    protected List<String> getFieldOrder() {
      return Arrays.asList("nLength", "lpSecurityDescriptor", "bInheritHandle");
    }
  }

  class LPOVERLAPPED extends Structure {
    protected List<String> getFieldOrder() {
      return Collections.emptyList();
    }
  }

  public boolean ReadFile(
    HANDLE hFile,
    byte[] lpBuffer,
    int nNumberOfBytesToRead,
    IntByReference lpNumberOfBytesRead,
    LPOVERLAPPED lpOverlapped
    );

  public boolean CloseHandle(HANDLE hObject);

}

// EOF
