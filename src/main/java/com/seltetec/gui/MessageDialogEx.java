/*
 * Wraps JFace's MessageDialog so every message box outside Mac carries the application icons.
 * Three static shortcuts open an error box, an information box or an OK/Cancel confirmation box,
 * and each waits for the box to close.
 */
package com.seltetec.gui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * MessageDialog whose shell carries the application icon.
 */
public class MessageDialogEx extends MessageDialog {

  public MessageDialogEx(Shell parent, String title, String message, int kind, String... buttons) {
    // There is no title image, and the first button is the default.
    super(parent, title, null, message, kind, 0, buttons);
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    if (Gui.useAppIcon()) shell.setImages(Gui.getAppIcons());
  }

  public static void openError(Shell parent, String title, String message) {
    new MessageDialogEx(parent, title, message, ERROR, IDialogConstants.OK_LABEL).open();
  }

  public static void openInformation(Shell parent, String title, String message) {
    new MessageDialogEx(parent, title, message, INFORMATION, IDialogConstants.OK_LABEL).open();
  }

  public static boolean openConfirm(Shell parent, String title, String message) {
    // True only for button index 0, which is OK. Cancel, or closing the box, yields another code
    // and counts as no.
    return new MessageDialogEx(parent, title, message, CONFIRM, IDialogConstants.OK_LABEL,
        IDialogConstants.CANCEL_LABEL).open() == 0;
  }
}
