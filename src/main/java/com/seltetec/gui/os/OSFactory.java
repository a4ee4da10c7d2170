/*
 * Picks one UIEnhancer when the class loads: WinEnhancer when Platform.isWin() is true, otherwise
 * the private PlainEnhancer. PlainEnhancer leaves the platform hooks empty and uses only portable
 * SWT for what it must do. Callers reach the choice through the static ENHANCER field, which
 * cannot be replaced later.
 */
package com.seltetec.gui.os;

import com.seltetec.gui.MainWindow;
import com.seltetec.gui.win.WinEnhancer;
import com.seltetec.util.Platform;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The enhancer of the running system: WinEnhancer on Windows, a plain one elsewhere.
 */
public final class OSFactory {

  public static final UIEnhancer ENHANCER = Platform.isWin() ? new WinEnhancer() : new PlainEnhancer();

  private OSFactory() {}

  /**
   * No tool bar, no auto-run and no sleep prevention; closing hides the window.
   */
  private static final class PlainEnhancer implements UIEnhancer {

    @Override
    public void enhance(MainWindow window) {}

    @Override
    public void hideApplication(MainWindow window) {
      // Hiding, not disposing, keeps the shell alive so it can be shown again.
      window.getShell().setVisible(false);
    }

    @Override
    public void preventFromSleep(Display display) {}

    @Override
    public String openDir(Shell shell, int mode, String title, String message, String path) {
      DirectoryDialog dir = new DirectoryDialog(shell, mode);
      dir.setText(title);
      dir.setMessage(message);
      dir.setFilterPath(path);
      // Null when the user cancels the dialog.
      return dir.open();
    }

    @Override
    public boolean isAutoRun() {
      return false;
    }

    @Override
    public boolean setAutoRun(String cmd) {
      // False reports that auto-run was not set.
      return false;
    }

    @Override
    public void transformToForeground() {}

    @Override
    public ToolBar createToolBar(Composite parent) {
      // Callers get null here and must work without a tool bar.
      return null;
    }
  }
}
