/*
 * Shows, as a two-column name/value tree, what the server's media plugins read from one file. The
 * top level holds the container's format, duration, bit rate and metadata, followed by one
 * expanded node per stream with its codec, picture, audio and language details. show disables
 * Browse and retitles the tab, then hands the read to a new thread. That thread returns to the
 * display thread through asyncExec to fill the tree and restore the controls. Both sides check
 * isDisposed, since the tab can be closed while the plugins are still reading.
 */
package com.seltetec.gui;

import com.seltetec.gui.widgets.TreeComposite;
import com.seltetec.srv.Server;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;
import com.seltetec.srv.file.Rational;
import com.seltetec.srv.file.Res;
import com.seltetec.srv.file.StreamData;
import com.seltetec.util.Digester;

import java.io.File;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The Media Informer tab: what the server's media plugins read from a file the user picks. The
 * file is read on a worker thread; meanwhile the tab shows the wait message.
 */
public final class MediaInformer extends Composite {

  private final GuiMsg msg = Gui.msg;
  private final TabItem tabItem;
  private final Text path;
  private final Button btnBrowse;
  private final Tree tree;

  public MediaInformer(Composite parent, TabItem tabItem) {
    super(parent, SWT.NONE);
    this.tabItem = tabItem;
    GridLayout layout = new GridLayout(3, false);
    layout.marginWidth = 10;
    layout.marginHeight = 10;
    setLayout(layout);

    Label lbl = new Label(this, SWT.NONE);
    lbl.setText(msg.infoFile() + ':');
    path = new Text(this, SWT.BORDER | SWT.READ_ONLY);
    path.setLayoutData(Gui.gdFillHorizontal());
    btnBrowse = new Button(this, SWT.PUSH);
    btnBrowse.setText(msg.infoBrowse());
    btnBrowse.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
        dlg.setText(msg.mediaInformer());
        // The dialog starts in the folder of the file shown last. With an empty path, no filter
        // path is set.
        if (path.getText().length() > 0) dlg.setFilterPath(new File(path.getText()).getParent());
        String file = dlg.open();
        // A cancelled dialog returns null and leaves the current result in place.
        if (file != null) show(new File(file));
      }
    });

    tree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
    TreeComposite.installMenu(tree);
    tree.setHeaderVisible(true);
    tree.setLinesVisible(true);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.horizontalSpan = 3;
    tree.setLayoutData(gd);
    TreeColumn cname = new TreeColumn(tree, SWT.NONE);
    cname.setText(msg.propName());
    cname.setWidth(180);
    TreeColumn cvalue = new TreeColumn(tree, SWT.NONE);
    cvalue.setText(msg.propValue());
    cvalue.setWidth(300);
  }

  /**
   * Reads file through the media plugins and shows the result.
   */
  public void show(final File file) {
    path.setText(file.getPath());
    tree.removeAll();
    // Browse stays disabled until the result arrives, so it cannot start a second read in the
    // meantime.
    btnBrowse.setEnabled(false);
    tabItem.setText(msg.pleaseWait());
    new Thread("Media-Informer") {
      public void run() {
        // The FileData gets an Oid digested from the path, with Oid.ROOT as its parent. It is
        // built on this thread and reaches the display thread only after getInfo returns.
        final FileData fd = new FileData(new Oid(Digester.digest(file.getPath())), Oid.ROOT, file);
        final boolean ok = Server.get().getPlugins().getInfo(fd);
        // getDisplay throws on a disposed widget, so a tab closed during the read ends the thread
        // here. The check inside the runnable covers a close between this line and the runnable's
        // run.
        if (isDisposed()) return;
        getDisplay().asyncExec(new Runnable() {
          public void run() {
            if (isDisposed()) return;
            tabItem.setText(msg.mediaInformer());
            btnBrowse.setEnabled(true);
            // A failed read passes null, which fill shows as the single infoNone row.
            fill(ok ? fd : null);
          }
        });
      }
    }.start();
  }

  private void fill(FileData fd) {
    if (fd == null) {
      row(null, msg.infoNone(), "");
      return;
    }
    // The long name follows in parentheses only when present: short "a" with long "b" gives "a
    // (b)".
    row(null, msg.infoFormat(), fd.getFormatShort() + (fd.getFormatLong() != null ? " (" + fd.getFormatLong() + ")" : ""));
    row(null, msg.infoDuration(), duration(fd.getDuration()));
    // The bit rate is in bits per second and is shown in whole kb/s by integer division, so
    // 1411200 gives "1411 kb/s". Zero or a negative value leaves the row out.
    if (fd.getBitRate() > 0) row(null, msg.infoBitRate(), fd.getBitRate() / 1000 + " kb/s");
    meta(null, fd.getMetaData());
    for (StreamData sd : fd.getStreams()) {
      TreeItem si = row(null, msg.infoStream(Integer.toString(sd.getIndex()), type(sd)), "");
      row(si, msg.infoCodec(), codec(sd));
      Res res = sd.getResolution();
      if (res != null) row(si, msg.infoResolution(), res.width + "x" + res.height);
      Rational fr = sd.getFrameRate();
      // A zero denominator would divide by zero, so such rates are skipped. 30000/1001 shows as
      // "29.970".
      if (fr != null && fr.denominator != 0) row(si, msg.infoFrameRate(), String.format("%.3f", (double) fr.numerator / fr.denominator));
      if (sd.getLanguage() != null) row(si, msg.infoLanguage(), sd.getLanguage());
      if (sd.getChannels() > 0) row(si, msg.infoChannels(), Integer.toString(sd.getChannels()));
      if (sd.hasSampleRate()) row(si, msg.infoSampleRate(), sd.getSampleRate() + " Hz");
      if (sd.getBitRate() > 0) row(si, msg.infoBitRate(), sd.getBitRate() / 1000 + " kb/s");
      meta(si, sd.getMetaData());
      // Each stream node opens expanded so its details show without a click.
      si.setExpanded(true);
    }
    // Only the name column is packed, after all rows exist, so the longest name fits. The value
    // column keeps its width of 300.
    tree.getColumn(0).pack();
  }

  private static String type(StreamData sd) {
    return sd.getCodecType().humanString().toLowerCase();
  }

  /** The codec's name with its tag, e.g. "h264 (avc1)". */
  private static String codec(StreamData sd) {
    String id = String.valueOf(sd.getCodecId());
    // Drops a "CODEC_ID_" prefix and lower-cases the rest, so CODEC_ID_H264 gives "h264".
    // String.valueOf turns a null id into "null".
    id = id.startsWith("CODEC_ID_") ? id.substring(9).toLowerCase() : id.toLowerCase();
    return sd.getCodecString() != null ? id + " (" + sd.getCodecString() + ")" : id;
  }

  /** Duration in microseconds as h:mm:ss.mmm. */
  private static String duration(long us) {
    long ms = us / 1000;
    // Hours do not wrap at 24. For example, 3,723,456,000 µs is 3,723,456 ms, shown as
    // "1:02:03.456".
    return String.format("%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
  }

  private void meta(TreeItem parent, Map<String, String> meta) {
    // A null or empty map adds no Metadata node at all.
    if (meta == null || meta.isEmpty()) return;
    TreeItem mi = row(parent, msg.infoMetadata(), "");
    for (Map.Entry<String, String> e : meta.entrySet()) {
      row(mi, e.getKey(), e.getValue());
    }
    mi.setExpanded(true);
  }

  private TreeItem row(TreeItem parent, String name, String value) {
    // A null parent makes a top-level row, and a null value becomes an empty cell.
    TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
    item.setText(0, name);
    item.setText(1, value != null ? value : "");
    return item;
  }
}
