/*
 * Starts the desktop application. It creates the SWT display and the main window, adds a tray icon
 * when the system has a tray, starts the server, and then runs the event loop until the main shell
 * is disposed. Shutdown then disposes the server, the tray item and the display, in that order.
 * Every tray menu action goes through the MainWindow, and Quit ends the loop simply by disposing
 * its shell.
 */
package com.seltetec.gui;

import com.seltetec.gui.os.OSFactory;
import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.srv.config.CmdArgs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * The program's start: the main window, the tray icon and the server, until the user quits.
 */
public final class Main {

  private Main() {}

  public static void main(String[] args) {
    // Logging starts before anything touches Cfg: logback.xml reads Cfg.LOG_DIR, which is still
    // null while Cfg is initialising. VERSION_STRING is a constant and does not initialise Cfg.
    Gui.log.info("Starting selteTec Media Server " + Cfg.VERSION_STRING);
    // Arguments are stored before anything reads them, such as the HIDDEN check below.
    Cfg.ARGS.set(args);
    // The application name is set before the Display is created, so SWT can use it for that
    // display.
    Display.setAppName(Gui.msg.shortName());
    Display display = new Display();

    final MainWindow win = new MainWindow();
    // The enhancer is handed to the window before create and applied after it, once the shell
    // exists.
    win.setEnhancer(OSFactory.ENHANCER);
    win.create();
    OSFactory.ENHANCER.enhance(win);
    Shell shell = win.getShell();

    TrayItem trayItem = createTrayItem(display, win);
    // trayItem is null when the system has no tray.
    win.startServer(trayItem);

    // Either the HIDDEN argument or the start-minimized setting keeps the window closed, and in
    // that case FIRST_RUN stays set.
    if (!Cfg.ARGS.has(CmdArgs.Arg.HIDDEN) && !Cfg.START_MINIMIZED.get()) {
      win.open();
      // The first run opened on the preferences tab; later runs open on the server tab.
      if (Cfg.FIRST_RUN.get()) Cfg.FIRST_RUN.set(false);
    }
    if (Cfg.SHOW_LOG_ONSTART.get()) win.showLog();

    // Runs until the main shell is disposed: Ctrl+Q or the tray's Quit.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
    Server.get().dispose();
    if (trayItem != null) trayItem.dispose();
    display.dispose();
  }

  private static TrayItem createTrayItem(Display display, final MainWindow win) {
    Tray tray = display.getSystemTray();
    // Without a system tray there is neither an icon nor a pop-up menu.
    if (tray == null) return null;
    final GuiMsg msg = Gui.msg;
    final TrayItem item = new TrayItem(tray, SWT.NONE);
    item.setImage(Gui.getAppIcon(16));
    item.setToolTipText(msg.fullName());
    Listener show = new Listener() {
      public void handleEvent(Event event) {
        win.showIfHidden();
      }
    };
    item.addListener(SWT.Selection, show);

    // The pop-up menu belongs to the main shell and is disposed together with it.
    final Menu menu = new Menu(win.getShell(), SWT.POP_UP);
    menuItem(menu, msg.showWindow(), show);
    menuItem(menu, msg.preferences(), new Listener() {
      public void handleEvent(Event event) {
        win.showPrefs();
      }
    });
    menuItem(menu, msg.about(), new Listener() {
      public void handleEvent(Event event) {
        win.showAbout();
      }
    });
    new MenuItem(menu, SWT.SEPARATOR);
    menuItem(menu, msg.quit(), new Listener() {
      public void handleEvent(Event event) {
        win.getShell().dispose();
      }
    });
    // MenuDetect shows the pop-up menu, while a plain Selection on the icon shows the window.
    item.addListener(SWT.MenuDetect, new Listener() {
      public void handleEvent(Event event) {
        menu.setVisible(true);
      }
    });
    return item;
  }

  private static void menuItem(Menu menu, String text, Listener listener) {
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(text);
    item.addListener(SWT.Selection, listener);
  }
}
