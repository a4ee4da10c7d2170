/*
 * Adapts the desktop UI to Windows. It hides the main shell, shows the native folder chooser,
 * keeps the system awake from a background thread, and turns start-at-login on or off through a
 * value under the current user's Run registry key. Several hooks are empty or return null, so
 * callers get no toolbar here.
 */
package com.seltetec.gui.win;

import com.seltetec.gui.MainWindow;
import com.seltetec.gui.os.UIEnhancer;
import com.seltetec.util.Threads;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class WinEnhancer implements UIEnhancer {

  private static final String RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
  private static final String SELTETEC_VAL = "SELTETEC.EXE";

  @Override
  public void enhance(MainWindow win) {}

  @Override
  public void hideApplication(MainWindow win) {
    win.getShell().setVisible(false);
  }

  @Override
  public ToolBar createToolBar(Composite parent) { return null; }

  @Override
  public void preventFromSleep(Display display) {
    new NoSleepThread().start();
  }

  /**
   * Runs for the life of the process. It marks the system as required with ES_CONTINUOUS, then
   * repeats the call every 20 seconds for as long as Threads.sleep returns true. As a daemon, it
   * does not keep the JVM from exiting.
   */
  private static final class NoSleepThread extends Thread {
    private NoSleepThread() {
      super("No-Sleep-Thread");
      setDaemon(true);
    }
    @Override
    public void run() {
      Kernel32.INSTANCE.SetThreadExecutionState(
        Kernel32.ES_CONTINUOUS |
        Kernel32.ES_SYSTEM_REQUIRED);
      while (Threads.sleep(20_000)) {
        Kernel32.INSTANCE.SetThreadExecutionState(
          Kernel32.ES_CONTINUOUS |
          Kernel32.ES_SYSTEM_REQUIRED);
      }
    }
  }

  @Override
  public String openDir(Shell parent, int style, String title, String message, String filterPath) {
    DirectoryDialog dir = new DirectoryDialog(parent, style);
    dir.setText(title);
    dir.setMessage(message);
    dir.setFilterPath(filterPath);
    return dir.open();
  }

  @Override
  public boolean isAutoRun() {
    try {
      // Any failure, including a missing key or value, is reported as autorun being off.
      return Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, SELTETEC_VAL) != null;
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public boolean setAutoRun(String cmd) {
    try {
      // A null command removes the value, which turns autorun off.
      if (cmd == null) {
        Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, SELTETEC_VAL);
      } else {
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, SELTETEC_VAL, cmd);
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public void transformToForeground() {}

}
