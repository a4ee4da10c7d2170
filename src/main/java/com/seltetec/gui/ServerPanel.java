/*
 * Shows the server's state line with a start/stop toggle, plus a table of renderers and the title
 * each one is playing, and keeps both current from server events. onServerEvent runs on server
 * threads. It first updates a renderer's current title and stream count under that renderer's
 * lock, then passes the redraw to the display thread with asyncExec, where the table is rebuilt
 * from Server.get().getRenderers(). The panel owns the icons it makes for the table and disposes
 * them on every rebuild and on disposal, which also unregisters the panel from the server.
 */
package com.seltetec.gui;

import com.seltetec.srv.Server;
import com.seltetec.srv.event.EventType;
import com.seltetec.srv.event.ServerEvent;
import com.seltetec.srv.event.ServerEventListener;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.renderer.Renderer;
import com.seltetec.srv.renderer.RendererIcon;
import com.seltetec.srv.upnp.Net;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TrayItem;

/**
 * The Server tab: the server's state with its start/stop button, and the renderers with what
 * each one plays. Server events come on server threads; the panel updates on the display's
 * thread.
 */
public final class ServerPanel extends Composite implements ServerEventListener {

  private final GuiMsg msg = Gui.msg;
  private final CLabel state;
  private final Button btnStart;
  private final Table table;
  /**
   * Images built by icon for the current rows. refresh and the dispose listener free them.
   */
  private final List<Image> icons = new ArrayList<Image>();
  /**
   * Null until startServer runs, and also null when there is no tray. In both cases the tooltip is
   * not updated.
   */
  private TrayItem trayItem;

  public ServerPanel(Composite parent) {
    super(parent, SWT.NONE);
    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 10;
    layout.marginHeight = 10;
    setLayout(layout);

    state = new CLabel(this, SWT.LEFT);
    state.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    btnStart = new Button(this, SWT.PUSH);
    btnStart.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        // The state is read from the server at click time, not from the button text.
        Server.get().setActive(!Server.get().isActive());
      }
    });

    Group grp = new Group(this, SWT.NONE);
    grp.setText(msg.renderers());
    grp.setLayout(new GridLayout());
    GridData gdata = new GridData(GridData.FILL_BOTH);
    gdata.horizontalSpan = 2;
    grp.setLayoutData(gdata);

    table = new Table(grp, SWT.BORDER | SWT.FULL_SELECTION);
    table.setHeaderVisible(true);
    table.setLayoutData(new GridData(GridData.FILL_BOTH));
    column(msg.rendererName(), 170);
    column(msg.rendererManufacturer(), 150);
    column(msg.rendererPlaying(), 160);

    // The panel is registered during construction, so events can arrive before startServer while
    // trayItem is still null.
    Server.get().addServerListener(this);
    addListener(SWT.Dispose, new Listener() {
      public void handleEvent(Event event) {
        Server.get().removeServerEventListener(ServerPanel.this);
        disposeIcons();
      }
    });
    // The initial state and table are read from the server directly rather than waiting for an
    // event.
    showState(Server.get().isActive(), null);
    refresh();
  }

  private void column(String text, int width) {
    TableColumn col = new TableColumn(table, SWT.NONE);
    col.setText(text);
    col.setWidth(width);
  }

  /**
   * Starts the server at launch; the tray item's tooltip follows the server's state from now on.
   */
  public void startServer(TrayItem trayItem) {
    this.trayItem = trayItem;
    // The shown state is whatever isActive reports right after setActive returns.
    Server.get().setActive(true);
    showState(Server.get().isActive(), null);
  }

  public void onServerEvent(final ServerEvent event) {
    switch (event.type) {
      case SERVE_START:
      case SERVE_FINISH:
        Renderer rdr = (Renderer) event.getSource();
        // A serve event without a renderer changes nothing and triggers no refresh.
        if (rdr == null) return;
        // This lock pairs with refresh, which reads the title and count under the same renderer
        // lock, so it never sees one updated without the other.
        synchronized (rdr) {
          if (event.type == EventType.SERVE_START) {
            // The title shown is the last one started. Starting A and then B shows B with a count
            // of 2.
            rdr.setCurTitle(((FileData) event.getData()).getTitle());
            rdr.incCurCount();
          } else {
            rdr.decCurCount();
            // Clamping to zero and clearing the title absorbs a finish that had no matching start.
            // For example, a count of 1 that finishes leaves 0 and no title.
            if (rdr.getCurCount() <= 0) {
              rdr.setCurCount(0);
              rdr.setCurTitle(null);
            }
          }
        }
        break;
      case SERVER_RESTART_INCREMENT:
      case SERVER_RESTART_DECREMENT:
        // Restart counter events neither change the panel nor refresh it.
        return;
      default:
        break;
    }
    // Checked before asyncExec because getDisplay throws on a disposed widget. Checked again
    // inside, because the panel may be disposed before the runnable runs.
    if (isDisposed()) return;
    getDisplay().asyncExec(new Runnable() {
      public void run() {
        if (isDisposed()) return;
        switch (event.type) {
          case SERVER_START:
          case SERVER_STOP:
            // SERVER_STOP comes while the server still says it is active
            showState(event.type == EventType.SERVER_START, null);
            refresh();
            break;
          case SERVER_ERROR:
            Throwable t = (Throwable) event.getSource();
            // The error text is the Throwable's message, else its string, else empty when there is
            // no Throwable. Any of these, even an empty string, selects the error text in
            // showState.
            showState(false, t != null ? String.valueOf(t.getMessage() != null ? t.getMessage() : t) : "");
            refresh();
            break;
          default:
            refresh();
            break;
        }
      }
    });
  }

  /**
   * error is the text of a failed start, or null.
   */
  private void showState(boolean active, String error) {
    String text;
    // An error takes precedence over active. The button then offers Start, because active is
    // false.
    if (error != null) {
      text = msg.serverError(error);
    } else if (active) {
      StringBuilder sb = new StringBuilder();
      int port = Server.get().getActiveHttpPort();
      // Every bind address is paired with the one active HTTP port, so addresses A and B on 8080
      // give "A:8080, B:8080".
      for (InetAddress addr : Net.get().getBindAddresses()) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(addr.getHostAddress()).append(':').append(port);
      }
      text = msg.serverRunning(sb.toString());
    } else {
      text = msg.serverStopped();
    }
    state.setText(text);
    btnStart.setText(active ? msg.serverStop() : msg.serverStart());
    // The layout is redone because the new texts can change the widths of the label and the
    // button.
    layout(true);
    if (trayItem != null && !trayItem.isDisposed()) {
      trayItem.setToolTipText(msg.fullName() + " - " + text);
    }
  }

  private void refresh() {
    // Rows are removed before their icons are disposed, so no live item ever shows a disposed
    // image.
    table.removeAll();
    disposeIcons();
    for (Renderer rdr : Server.get().getRenderers()) {
      TableItem item = new TableItem(table, SWT.NONE);
      item.setData(rdr);
      item.setText(0, String.valueOf(rdr.getFriendlyName()));
      item.setText(1, rdr.getManufacturer(true));
      String title;
      int count;
      synchronized (rdr) {
        title = rdr.getCurTitle();
        count = rdr.getCurCount();
      }
      if (title != null) {
        // With one stream only the bare title shows. With more, for example 3,
        // rendererPlayingCount adds the count.
        item.setText(2, count > 1 ? msg.rendererPlayingCount(title, Integer.toString(count)) : title);
      }
      Image icon = icon(rdr);
      if (icon != null) item.setImage(0, icon);
    }
  }

  private Image icon(Renderer rdr) {
    // Prefers a 48x48 PNG and falls back to a JPEG. An icon without data gives no image.
    RendererIcon ri = rdr.findIcon("image/png", 48, 48);
    if (ri == null) ri = rdr.findIcon("image/jpeg", 48, 48);
    if (ri == null || ri.getData() == null) return null;
    try {
      ImageData data = new ImageData(new ByteArrayInputStream(ri.getData()));
      // Anything larger than 16 on either side is scaled to exactly 16x16, so a 48x32 icon also
      // becomes 16x16.
      if (data.width > 16 || data.height > 16) data = data.scaledTo(16, 16);
      Image image = new Image(getDisplay(), data);
      icons.add(image);
      return image;
    } catch (Exception e) {
      // An icon that cannot be decoded is only logged at debug level, and the row shows no image.
      Gui.log.debug("Renderer icon: " + e);
      return null;
    }
  }

  private void disposeIcons() {
    for (Image image : icons) {
      image.dispose();
    }
    // Clearing the list stops a second call, such as dispose after refresh, from disposing the
    // same images twice.
    icons.clear();
  }
}
