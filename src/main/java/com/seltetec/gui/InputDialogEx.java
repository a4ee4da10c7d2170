/*
 * Behaves exactly like JFace's InputDialog, with the same constructor arguments and validation.
 * The one difference is that outside Mac its shell carries the application icons in every shipped
 * size.
 */
package com.seltetec.gui;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * InputDialog whose shell carries the application icon.
 */
public class InputDialogEx extends InputDialog {

  public InputDialogEx(Shell parent, String title, String message, String value,
      IInputValidator validator) {
    super(parent, title, message, value, validator);
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    if (Gui.useAppIcon()) shell.setImages(Gui.getAppIcons());
  }
}
