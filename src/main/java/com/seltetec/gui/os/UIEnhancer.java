/*
 * Declares the platform-specific hooks the GUI calls for window setup and hiding, keeping the
 * display awake, picking a directory, auto-run state, foreground switching and toolbar creation.
 */
package com.seltetec.gui.os;

import com.seltetec.gui.MainWindow;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public interface UIEnhancer {

    public void enhance(MainWindow window);
    public void hideApplication(MainWindow window);

    public void preventFromSleep(Display display);

    public String openDir(Shell shell, int style, String title, String message, String filterPath);

    public boolean isAutoRun();
    /**
     * AdvancedTab passes null to switch auto-run off, and a full command line to switch it on.
     */
    public boolean setAutoRun(String cmd);

    public void transformToForeground();

    public ToolBar createToolBar(Composite parent);
}
