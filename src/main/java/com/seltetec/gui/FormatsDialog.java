/*
 * Shows a resizable dialog with only an OK button and a two-column table of every media format the
 * server's plugins report: the format's name and its description. createDialogArea fills the table
 * once from Server.get().getPlugins().getFormatInfo(), and nothing refreshes it while the dialog
 * stays open.
 */
package com.seltetec.gui;

import com.seltetec.srv.Server;
import com.seltetec.srv.plugin.FormatInfo;


import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the media formats the media plugins can read.
 */
public class FormatsDialog extends Dialog {

  private final GuiMsg msg = Gui.msg;

  public FormatsDialog(Shell parent) {
    super(parent);
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(msg.mediaFormats());
    if (Gui.useAppIcon()) shell.setImages(Gui.getAppIcons());
  }

  @Override
  protected boolean isResizable() {
    return true;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    Table table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    table.setLayoutData(new GridData(GridData.FILL_BOTH));
    TableColumn cname = new TableColumn(table, SWT.NONE);
    cname.setText(msg.formatName());
    TableColumn cinfo = new TableColumn(table, SWT.NONE);
    cinfo.setText(msg.formatDescription());

    // Rows follow the order getFormatInfo returns them in, and a null info becomes an empty
    // description cell.
    for (FormatInfo fi : Server.get().getPlugins().getFormatInfo()) {
      TableItem item = new TableItem(table, SWT.NONE);
      item.setText(0, fi.name);
      item.setText(1, fi.info != null ? fi.info : "");
    }
    // The columns are packed only after every row exists, so each one is sized to its widest text,
    // header included.
    cname.pack();
    cinfo.pack();
    return area;
  }

  @Override
  protected Point getInitialSize() {
    return new Point(500, 550);
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
  }
}
