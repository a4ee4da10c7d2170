/*
 * Shows the legal text, an HTML page read from the class path as UTF-8, in a Browser inside a
 * resizable dialog with only an OK button. The page is read and set while the dialog area is
 * built, so both a missing browser and an unreadable resource come out of open as
 * IllegalStateException.
 */
package com.seltetec.gui;

import com.seltetec.util.Streams;
import com.seltetec.util.UTF8;


import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the program's legal text (an HTML resource) in a browser. Without a browser component it
 * fails with a RuntimeException, which the caller reports.
 */
public class LegalDialog extends Dialog {

  private static final String LEGAL = "/com/seltetec/gui/rc/legal.html";

  public LegalDialog(Shell parent) {
    super(parent);
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(Gui.msg.legalButton());
    if (Gui.useAppIcon()) shell.setImages(Gui.getAppIcons());
  }

  @Override
  protected boolean isResizable() {
    return true;
  }

  @Override
  public int open() {
    try {
      return super.open();
    } catch (SWTError e) {
      close();
      throw new IllegalStateException("No browser", e);
    }
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    Browser browser = new Browser(area, SWT.NONE);
    browser.setLayoutData(new GridData(GridData.FILL_BOTH));
    browser.setText(readLegal());
    return area;
  }

  private static String readLegal() {
    try {
      // Any exception while reading is wrapped, with the resource path as its message.
      return new String(Streams.getBytes(LegalDialog.class.getResource(LEGAL)), UTF8.CHARSET);
    } catch (Exception e) {
      throw new IllegalStateException(LEGAL, e);
    }
  }

  @Override
  protected Point getInitialSize() {
    return new Point(600, 600);
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
  }
}
