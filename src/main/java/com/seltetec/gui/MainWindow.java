/*
 * Builds the application's main top-level window: a toolbar, then a tab folder with server,
 * preferences, media informer and about tabs, and a display-wide key filter for Ctrl/Command
 * shortcuts. The constructor reads the saved window bounds from a string config value.
 * getInitialSize and getInitialLocation apply those bounds, and widgetDisposed writes the current
 * bounds back when the shell is disposed. startServer, showPrefs and showAbout rely on
 * createContents having built the tabs and server panel. Closing the shell goes to the UIEnhancer
 * given through setEnhancer instead of disposing the window.
 */
package com.seltetec.gui;

import com.seltetec.gui.log.ILogWindow;
import com.seltetec.gui.log.LogWindow;
import com.seltetec.gui.os.OSFactory;
import com.seltetec.gui.os.UIEnhancer;
import com.seltetec.gui.prefs.PreferencesPanel;
import com.seltetec.srv.Cfg;
import com.seltetec.srv.config.StringConfig;
import com.seltetec.srv.util.SysInfo;
import com.seltetec.util.Platform;

import org.eclipse.jface.resource.DataFormatException;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Main Seltetec window.
 */
public final class MainWindow extends Window implements DisposeListener {

  /**
   * Saved shell bounds, in the text form written by StringConverter.asString(Rectangle) in
   * widgetDisposed and parsed back in the constructor.
   */
  private static final StringConfig BOUNDS = Cfg.newStringConfig("com.seltetec.gui.mbounds");

  private final GuiMsg msg = Gui.msg;
  /**
   * Serves both as the shell's minimum size and as the initial size when no saved bounds are
   * available.
   */
  private final Point minSize = new Point(550, 650);

  private TabFolder tabs;

  private ILogWindow logWindow;

  /**
   * Null when nothing is stored or the stored text does not parse; the defaults for size and
   * location then apply.
   */
  private Rectangle lastBounds;
  private ServerPanel srvpanel;
  private UIEnhancer enhancer;

  protected MainWindow() {
    // A null parent shell makes this a top-level window.
    super((Shell) null);

    String bstr = BOUNDS.get();
    if (bstr != null) {
      try {
        lastBounds = StringConverter.asRectangle(bstr);
      } catch (DataFormatException e) {
        lastBounds = null;
      }
    }
  }

  /**
   * Registered on the shell in configureShell, so the bounds are saved whenever the shell is
   * disposed, including through the quit shortcut.
   */
  public void widgetDisposed(DisposeEvent e) {
    BOUNDS.set(StringConverter.asString(getShell().getBounds()));
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setMinimumSize(minSize);
    shell.setText(msg.fullName());
    if (Gui.useAppIcon()) shell.setImages(Gui.getAppIcons());
    shell.addDisposeListener(this);

    // The filter is added to the Display, so it sees key presses in every shell on that display.
    // The equality test on stateMask matches only the primary modifier held alone, not combined
    // with Shift or Alt.
    shell.getDisplay().addFilter(SWT.KeyDown, new Listener() {
      public void handleEvent(Event e) {
        if (e.stateMask == SWT.MOD1) {
          switch (e.keyCode) {
            case 'l':
              showLog();
              // Only the log shortcut cancels the event, so the focused widget does not also
              // receive that key.
              e.doit = false;
              break;
            case 'q':
              // The quit shortcut disposes the shell only when not on Mac; on Mac this filter
              // leaves the key alone.
              if (!Platform.isMac()) getShell().dispose();
              break;
            case 'y':
              showLegal();
              break;
          }
        }
      }
    });
  }

  /**
   * Shell layout hook: 10-pixel margins around the toolbar and the tab folder.
   */
  protected Layout getLayout() {
    GridLayout layout = new GridLayout();
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    return layout;
  }

  private void createToolBar(Composite parent) {
    OSFactory.ENHANCER.createToolBar(parent);
  }

  /**
   * Tab order is server (0), preferences (1), media informer (2), about (last); showPrefs and
   * showAbout select tabs by these positions.
   */
  protected Control createContents(Composite parent) {
    createToolBar(parent);

    tabs = new TabFolder(parent, SWT.NONE);
    tabs.setLayoutData(new GridData(GridData.FILL_BOTH));

    TabItem srvtab = new TabItem(tabs, SWT.NONE);
    srvtab.setText(msg.server());

    TabItem prefs = new TabItem(tabs, SWT.NONE);
    prefs.setText(msg.preferences());
    prefs.setControl(new PreferencesPanel(tabs));

    srvpanel = new ServerPanel(tabs);
    srvtab.setControl(srvpanel);

    TabItem informer = new TabItem(tabs, SWT.NONE);
    informer.setText(msg.mediaInformer());
    informer.setControl(new MediaInformer(tabs, informer));

    TabItem about = new TabItem(tabs, SWT.NONE);
    about.setText(msg.about());
    about.setControl(createAbout(tabs));

    tabs.pack();

    // On first run the window opens on the preferences tab, otherwise on the server tab.
    if (Cfg.FIRST_RUN.get()) {
      tabs.setSelection(prefs);
    } else {
      tabs.setSelection(srvtab);
    }

    return tabs;
  }

  /**
   * srvpanel is only set in createContents, so the window contents must exist before this is
   * called.
   */
  public void startServer(TrayItem trayItem) {
    srvpanel.startServer(trayItem);
  }

  /**
   * Grid cell that takes spare horizontal space and centres its control, pushed down by
   * verticalIndent pixels.
   */
  private GridData centerAligned(int verticalIndent) {
    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = SWT.CENTER;
    gd.verticalIndent = verticalIndent;
    return gd;
  }

  private Control createAbout(Composite parent) {
    Composite about = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 10;
    layout.marginHeight = 10;
    layout.verticalSpacing = 10;
    about.setLayout(layout);

    Label icon = new Label(about, SWT.NONE);
    icon.setLayoutData(centerAligned(20));
    icon.setImage(Gui.getAppIcon(128));

    Label pname = new Label(about, SWT.NONE);
    pname.setText(msg.fullName());

    // Each FontData entry is changed to bold, 14 points on Mac and 11 elsewhere, and the modified
    // array is passed to Gui.regFont for the product name label.
    FontData[] fdata = getShell().getDisplay().getSystemFont().getFontData();

    for (FontData fd : fdata) {
      fd.setStyle(SWT.BOLD);
      fd.setHeight(Platform.isMac() ? 14 : 11);
    }

    pname.setFont(Gui.regFont(fdata));
    pname.setLayoutData(centerAligned(5));

    Link version = new Link(about, SWT.NO_FOCUS);
    version.setText(msg.version(Cfg.VERSION_STRING));
    version.setLayoutData(centerAligned(0));
    version.addListener(SWT.Selection, Gui.EXTERNAL_URL);

    Link copyright = new Link(about, SWT.NONE);
    copyright.setText(msg.copyright());
    copyright.setLayoutData(centerAligned(0));
    copyright.addListener(SWT.Selection, Gui.EXTERNAL_URL);

    Composite buttons = new Composite(about, SWT.NONE);
    // A vertical FillLayout stacks the buttons 15 pixels apart and gives them all the same width.
    FillLayout buttonsLayout = new FillLayout(SWT.VERTICAL);
    buttonsLayout.spacing = 15;
    buttons.setLayout(buttonsLayout);
    buttons.setLayoutData(centerAligned(20));

    Button btnFeedback = new Button(buttons, SWT.PUSH);
    btnFeedback.setText(msg.feedbackGeneral());
    btnFeedback.addListener(SWT.Selection, new Listener() {

      public void handleEvent(Event event) {
        // create() comes first because the dialog's shell exists only after it, and the title and
        // data must be set before open() shows it.
        FeedbackDialog fdlg = new FeedbackDialog(getShell());
        fdlg.create();
        fdlg.getShell().setText(msg.feedbackGeneral());
        fdlg.setData(new SysInfo().format());
        fdlg.open();
      }
    });

    Button btnLog = new Button(buttons, SWT.PUSH);
    btnLog.setText(msg.logTitle());
    btnLog.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        showLog();
      }
    });

    Button btnMedia = new Button(buttons, SWT.PUSH);
    btnMedia.setText(msg.mediaFormats());
    btnMedia.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        new FormatsDialog(getShell()).open();
      }
    });

    Button btnProps = new Button(buttons, SWT.PUSH);
    btnProps.setText(msg.systemProperties());
    btnProps.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        new PropertiesDialog(getShell()).open();
      }
    });

    Button btnLegal = new Button(buttons, SWT.PUSH);
    btnLegal.setText(msg.legalButton());
    btnLegal.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        showLegal();
      }
    });

    return about;
  }

  /**
   * Any exception from building or opening the legal dialog is reported with the noBrowserErr
   * message instead of propagating.
   */
  private void showLegal() {
    try {
      new LegalDialog(getShell()).open();
    } catch (Exception e) {
      MessageDialogEx.openError(getShell(), msg.fullName(), msg.noBrowserErr());
    }
  }

  /**
   * Keeps a single log window: a new one is opened when none exists or the previous one was
   * closed, otherwise the existing one is brought to the front.
   */
  public void showLog() {
    if (logWindow == null || logWindow.isClosed()) {
      logWindow = new LogWindow(null);
      logWindow.open();
      Gui.log.info("Start Logging");
    } else {
      logWindow.activate();
    }
  }

  public void showPrefs() {
    // Index 1 is the preferences tab in createContents' tab order.
    tabs.setSelection(1);
    showIfHidden();
  }

  public void showAbout() {
    // The about tab is the last one added.
    tabs.setSelection(tabs.getItemCount() - 1);
    showIfHidden();
  }

  /**
   * Does nothing for a disposed shell; otherwise restores a minimized shell or opens a hidden one,
   * then forces it to the front.
   */
  public void showIfHidden() {
    Shell shell = getShell();
    if (shell.isDisposed()) return;

    if (shell.getMinimized()) {
      shell.setMinimized(false);
    } else if (!shell.isVisible()) {
      shell.open();
    }

    shell.forceActive();
  }

  /**
   * Saved bounds of x=10, y=20, width=800, height=600 give an 800×600 initial size; the location
   * comes from getInitialLocation.
   */
  protected Point getInitialSize() {
    if (lastBounds != null) return new Point(lastBounds.width, lastBounds.height);
    return minSize;
  }

  @Override
  protected Point getInitialLocation(Point initialSize) {
    if (lastBounds != null) return new Point(lastBounds.x, lastBounds.y);
    return super.getInitialLocation(initialSize);
  }

  /**
   * The close request hides the application through the enhancer instead of disposing the shell,
   * so setEnhancer must have been called before the user can close the window.
   */
  protected void handleShellCloseEvent() {
    enhancer.hideApplication(this);
  }

  public void setEnhancer(UIEnhancer enhancer) {
    this.enhancer = enhancer;
  }
}
