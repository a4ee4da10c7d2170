/*
 * Resizable dialog with a single OK button that shows a two-column name/value tree with three
 * groups: selected JVM system properties plus the command-line arguments, platform-specific
 * environment variables, and the addresses the server binds to. The rows are read once, when
 * createDialogArea builds the tree. Columns are sized to their content, and the initial size is
 * capped at 600×700.
 */
package com.seltetec.gui;

import com.seltetec.gui.widgets.TreeComposite;
import com.seltetec.srv.Cfg;
import com.seltetec.srv.upnp.Net;
import com.seltetec.util.Lang;
import com.seltetec.util.Platform;
import com.seltetec.util.Strings;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Shows selected system environment and Java properties.
 */
public class PropertiesDialog extends Dialog {

  /**
   * Properties read by createDialogArea; a property that is not set is shown with an empty value.
   */
  private static final String[] KEYS = {"java.vm.name", "java.version", "java.vendor", "java.home",
      "os.name", "os.arch", "os.version", "user.name", "user.home", "user.dir", "user.language",
      "file.encoding", "java.library.path"};

  /**
   * Chosen once, when the class loads, from the current platform: Mac adds DYLD_LIBRARY_PATH, and
   * every other platform lists PATH alone.
   */
  private static String[] ENV;

  static {
    switch (Platform.get()) {
      case WIN:
        ENV = new String[] {"PATH"};
        break;
      case MAC:
        ENV = new String[] {"PATH", "DYLD_LIBRARY_PATH"};
        break;
      default:
        ENV = new String[] {"PATH"};
        break;
    }
  }

  private final GuiMsg msg = Gui.msg;

  public PropertiesDialog(Shell parentShell) {
    super(parentShell);
  }

  public PropertiesDialog(IShellProvider parentShell) {
    super(parentShell);
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(msg.systemProperties());
    if (Gui.useAppIcon()) shell.setImages(Gui.getAppIcons());
  }

  protected boolean isResizable() {
    return true;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite) super.createDialogArea(parent);

    // MULTI lets several rows be selected at once, and TreeComposite.installMenu attaches its
    // context menu to the tree.
    Tree tree = new Tree(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
    TreeComposite.installMenu(tree);
    tree.setLayoutData(new GridData(GridData.FILL_BOTH));
    tree.setHeaderVisible(true);
    tree.setLinesVisible(true);

    TreeColumn cname = new TreeColumn(tree, SWT.NONE);
    cname.setText(msg.propName());
    cname.setWidth(200);

    TreeColumn cvalue = new TreeColumn(tree, SWT.NONE);
    cvalue.setText(msg.propValue());
    cvalue.setWidth(350);

    // system jvm properties
    TreeItem iprefs = new TreeItem(tree, SWT.NONE);
    iprefs.setText(msg.systemProperties());

    for (String key : KEYS) {
      TreeItem item = new TreeItem(iprefs, SWT.NONE);
      item.setText(0, key);
      item.setText(1, Lang.nvl(System.getProperty(key), ""));
    }

    TreeItem cmditem = new TreeItem(iprefs, SWT.NONE);
    cmditem.setText(0, "arguments");
    // The arguments are joined with single spaces, so an argument that itself contains a space
    // cannot be told apart from two arguments.
    cmditem.setText(1, Strings.join(Cfg.ARGS.getCmdArray(), " "));

    iprefs.setExpanded(true);

    // environment properties
    TreeItem ienv = new TreeItem(tree, SWT.NONE);
    ienv.setText(0, msg.envTitle());

    for (String key : ENV) {
      TreeItem item = new TreeItem(ienv, SWT.NONE);
      item.setText(0, key);
      item.setText(1, Strings.nvl(System.getenv(key), ""));
    }

    ienv.setExpanded(true);

    // ip addresses
    TreeItem ipitem = new TreeItem(tree, SWT.NONE);
    ipitem.setText(0, msg.bindInetAddresses());
    List<InetAddress> ipset = Net.get().getBindAddresses();
    StringBuilder ipbuf = new StringBuilder();
    // The hasNext check puts ", " only between entries: two addresses give "a, b", and an empty
    // list leaves the value blank.
    for (Iterator<InetAddress> it = ipset.iterator(); it.hasNext();) {
      ipbuf.append(it.next().getHostAddress());
      if (it.hasNext()) ipbuf.append(", ");
    }
    ipitem.setText(1, ipbuf.toString());


    // Packing after all rows are filled resizes both columns to fit their content, replacing the
    // initial widths of 200 and 350.
    cname.pack();
    cvalue.pack();

    return composite;
  }

  @Override
  protected Point getInitialSize() {
    // Each side is capped separately: a preferred size of 900×500 becomes 600×500.
    Point p = super.getInitialSize();
    if (p.x > 600) p.x = 600;
    if (p.y > 700) p.y = 700;
    return p;
  }

  /**
   * Only an OK button is created, and it is the default button.
   */
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
  }

}
