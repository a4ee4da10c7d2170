/*
 * Starts the whole program on its own thread, waits for its display and main window, then runs
 * ordered tests that drive the real widgets and check the effect on Cfg and the Server. Every
 * widget access goes through ui or act, which run code on the display thread and wait for it. A
 * click that opens a modal dialog goes through clickLater, because the listener blocks until the
 * dialog closes, and the test thread then works the dialog with dialog, press and pick. Tests rely
 * on the window and preference state that earlier ones leave, and the last one quits the program.
 */
package com.seltetec.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.seltetec.StandInRenderer;
import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.srv.browse.BrowseRequest;
import com.seltetec.srv.browse.MediaBrowser;
import com.seltetec.srv.event.EventType;
import com.seltetec.srv.event.ServerEvent;
import com.seltetec.srv.file.FileData;
import com.seltetec.srv.file.Oid;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;

/**
 * The program's start (Main) on Xvfb inside the test network, driven from the test thread; the
 * vendor web stand-in answers licensing.example and feedback.example.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiTest {

  /**
   * Message texts the GUI itself uses, so lookups by label match the text the widgets show.
   */
  static final GuiMsg msg = Gui.msg;
  /**
   * Runs Main.main, whose thread owns the display; the thread's end marks the program's exit.
   */
  static Thread main;
  static Display display;
  static Process web;
  static File feedback;

  @BeforeAll
  static void start() throws Exception {
    feedback = File.createTempFile("feedback", ".txt");
    // Web stub that writes the feedback it receives into the temp file read by the feedback test;
    // stubs.dir must be set.
    web = new ProcessBuilder("python3", System.getProperty("stubs.dir") + "/vendor-web", feedback.getPath())
        .inheritIO().start();
    main = new Thread(() -> Main.main(new String[0]), "gui-main");
    main.start();
    // findDisplay returns null until Main has created the display on its thread.
    waitFor(() -> (display = Display.findDisplay(main)) != null);
    // The window must be visible, not just created, before any test runs.
    waitFor(() -> ui(() -> shell(msg.fullName()) != null && shell(msg.fullName()).isVisible()));
  }

  @AfterAll
  static void stop() {
    web.destroy();
    // the prefs are shared with the other test classes
    Cfg.HTTP_PORT.reset();
    Cfg.VIDEO.hide.reset();
    Cfg.USER_MAIL.reset();
    while (Cfg.VIDEO.size() > 0) Cfg.VIDEO.removeFile(0);
  }

  // ---- helpers: everything touching widgets runs on the display thread

  static <T> T ui(Callable<T> c) {
    // Holds either the result or the Throwable, so the test thread can tell them apart and
    // rethrow.
    AtomicReference<Object> r = new AtomicReference<>();
    CountDownLatch done = new CountDownLatch(1);
    // asyncExec instead of syncExec, so the wait below can time out rather than hang when the
    // display thread is blocked.
    display.asyncExec(() -> {
      try {
        r.set(c.call());
      } catch (Throwable e) {
        r.set(e);
      }
      done.countDown();
    });
    try {
      if (!done.await(30, TimeUnit.SECONDS)) fail("display thread does not answer");
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    // An exception from c comes back wrapped in a RuntimeException, which waitFor treats as not
    // ready yet.
    if (r.get() instanceof Throwable) throw new RuntimeException((Throwable) r.get());
    @SuppressWarnings("unchecked") T t = (T) r.get();
    return t;
  }

  static void act(Runnable r) {
    ui(() -> {
      r.run();
      return null;
    });
  }

  /** Polls cond for up to 20 s; failures while polling count as not yet. */
  static void waitFor(Callable<Boolean> cond) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      try {
        // A null or false result also counts as not ready yet.
        if (Boolean.TRUE.equals(cond.call())) return;
      } catch (RuntimeException e) {
        // After the deadline, the last failure is rethrown instead of a plain timeout.
        if (System.currentTimeMillis() > end) throw e;
      }
      if (System.currentTimeMillis() > end) fail("timed out");
      Thread.sleep(100);
    }
  }

  static Shell shell(String title) {
    // Disposed shells are skipped because their text can no longer be read.
    for (Shell s : display.getShells()) if (!s.isDisposed() && title.equals(s.getText())) return s;
    return null;
  }

  /** The first control of the type under parent whose text (if it has one) equals text. */
  static <T extends Control> T find(Composite parent, Class<T> type, String text) {
    for (Control c : parent.getChildren()) {
      // Searches depth-first in child order; with text null any control of the type matches, and a
      // control type that text() does not know never matches a non-null text.
      if (type.isInstance(c) && (text == null || text.equals(text(c)))) return type.cast(c);
      if (c instanceof Composite) {
        T t = find((Composite) c, type, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  static String text(Control c) {
    if (c instanceof Button) return ((Button) c).getText();
    if (c instanceof Label) return ((Label) c).getText();
    if (c instanceof CLabel) return ((CLabel) c).getText();
    return null;
  }

  static Shell main() {
    return shell(msg.fullName());
  }

  static void click(Button b) {
    // Check and radio buttons are flipped first, as a real click would, because notifyListeners
    // alone changes no state.
    if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) b.setSelection(!b.getSelection());
    // Only Selection listeners run; no mouse events are sent.
    b.notifyListeners(SWT.Selection, new Event());
  }

  /** Clicks a button that opens a modal dialog: later, so this thread can work the dialog. */
  static void clickLater(String text) {
    // Does not wait: the listener opens a modal dialog and blocks in its loop, so going through ui
    // would time out.
    display.asyncExec(() -> click(find(main(), Button.class, text)));
  }

  /** Waits for a dialog, returns its shell. */
  static Shell dialog(String title) throws Exception {
    waitFor(() -> ui(() -> shell(title) != null && shell(title).isVisible()));
    // The shell is looked up again on the display thread, since widgets may only be touched there.
    return ui(() -> shell(title));
  }

  static void press(Shell dlg, String button) {
    act(() -> click(find(dlg, Button.class, button)));
  }

  /** Picks path in the native file or folder dialog titled title, through the X server. */
  static void pick(String title, String path) throws Exception {
    // xdotool focuses the window by its title, sends Ctrl+L, types the path and presses Return;
    // the sleeps give the native dialog time to react.
    Process p = new ProcessBuilder("sh", "-c", "xdotool search --sync --name '" + title
        + "' windowfocus --sync; sleep 0.5; xdotool key ctrl+l; sleep 0.5; xdotool type --delay 20 '"
        + path + "'; sleep 1; xdotool key Return").inheritIO().start();
    assertEquals(0, p.waitFor());
  }

  // ---- the tests

  @Test
  @Order(1)
  void startOpensWindowWithServer() {
    assertTrue(Server.get().isActive());
    assertEquals(4, (int) ui(() -> find(main(), TabFolder.class, null).getItemCount()));
    String port = ":" + Server.get().getActiveHttpPort();
    // The first child of ServerPanel is the status label, which shows the active port.
    assertTrue(ui(() -> ((CLabel) find(main(), ServerPanel.class, null).getChildren()[0]).getText()).contains(port));
    // the window has been shown, so the first run is over
    assertFalse(Cfg.FIRST_RUN.get());
  }

  @Test
  @Order(2)
  void closeHidesAndTrayShows() throws Exception {
    // close hides the main window instead of disposing it, so main() still finds it afterwards.
    act(() -> main().close());
    assertFalse(ui(() -> main().isVisible()));
    // Selecting the first tray item brings the window back.
    act(() -> display.getSystemTray().getItem(0).notifyListeners(SWT.Selection, new Event()));
    assertTrue(ui(() -> main().isVisible()));
  }

  @Test
  @Order(3)
  void serverTabFollowsStopStartAndRenderers() throws Exception {
    act(() -> click(find(main(), Button.class, msg.serverStop())));
    // The server stops at once, but the label changes later, hence the waitFor.
    assertFalse(Server.get().isActive());
    waitFor(() -> ui(() -> find(main(), CLabel.class, msg.serverStopped()) != null));
    act(() -> click(find(main(), Button.class, msg.serverStart())));
    assertTrue(Server.get().isActive());
    waitFor(() -> ui(() -> find(main(), Button.class, msg.serverStop()) != null));
    Table table = ui(() -> find(find(main(), ServerPanel.class, null), Table.class, null));
    Callable<Boolean> listed = () -> ui(() -> {
      // Column 0 holds the renderer name that the stub announces.
      for (TableItem i : table.getItems()) if (i.getText(0).equals("Stand-in TV")) return true;
      return false;
    });
    try (StandInRenderer r = StandInRenderer.start("--name", "Stand-in TV")) {
      // The row appears while the stub runs; close sends byebye, after which the row has to go
      // away.
      waitFor(listed);
    }
    waitFor(() -> !listed.call());
  }

  @Test
  @Order(4)
  void foldersAliasAndHideReachBrowse() throws Exception {
    // Folders configured before this test shift the indexes, so n is the base.
    int n = Cfg.VIDEO.size();
    // Names no other folder beside them starts with, so the dialog's completion can't pick another.
    File parent = Files.createTempDirectory("roots").toFile();
    File[] dirs = {new File(parent, "movies"), new File(parent, "clips")};
    assertTrue(dirs[0].mkdir() && dirs[1].mkdir());
    for (int i = 0; i < 2; i++) {
      int size = n + i + 1;
      clickLater(msg.rootAdd());
      pick(msg.videoRoots(), dirs[i].getPath());
      waitFor(() -> Cfg.VIDEO.size() == size);
      // A new folder is appended at the end of Cfg.VIDEO.files.
      assertEquals(dirs[i], Cfg.VIDEO.files.get(size - 1));
    }
    clickLater(msg.rootEditAlias()); // on the folder added last, which is selected
    // The alias dialog is titled with the folder's path.
    Shell dlg = dialog(dirs[1].getPath());
    act(() -> find(dlg, Text.class, null).setText("Films"));
    // OK closes the dialog; index n + 1, checked next, is the second folder added here.
    press(dlg, IDialogConstants.OK_LABEL);
    // the dialog's caller goes on once this thread has let go of the display thread
    waitFor(() -> "Films".equals(Cfg.VIDEO.aliases.get().get(n + 1)));
    List<String> titles = new ArrayList<>();
    for (FileData fd : browse(Oid.VIDEO)) titles.add(fd.getTitle());
    // The aliased folder is listed under its alias and the other under its own name.
    assertTrue(titles.contains("Films") && titles.contains(dirs[0].getName()), titles.toString());

    act(() -> click(find(main(), Button.class, msg.rootHide())));
    assertTrue(Cfg.VIDEO.isHide());
    // Once hidden, the video root no longer appears among the root's children.
    for (FileData fd : browse(Oid.ROOT)) assertNotEquals(Oid.VIDEO, fd.getOid());
  }

  static List<FileData> browse(Oid oid) throws Exception {
    MediaBrowser b = Server.get().getBrowser();
    // Asks the server directly, not through the GUI, for the children of oid.
    return b.list(new BrowseRequest(null), b.getFileData(oid));
  }

  @Test
  @Order(5)
  void informerShowsStreams() throws Exception {
    File video = new File(Files.createTempDirectory("informer").toFile(), "clip.mkv");
    // One second of 320x240 video at 25 fps with a sine tone; -shortest ends the file with the
    // shorter input.
    Process ff = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=25",
        "-f", "lavfi", "-i", "sine=duration=1", "-shortest", video.getPath()).inheritIO().start();
    assertEquals(0, ff.waitFor());
    clickLater(msg.infoBrowse());
    pick(msg.mediaInformer(), video.getPath());
    Tree tree = ui(() -> find(find(main(), MediaInformer.class, null), Tree.class, null));
    waitFor(() -> ui(() -> tree.getItemCount() > 0));
    // Flattens two levels of the tree into name=value lines, with children indented by two spaces.
    String rows = ui(() -> {
      StringBuilder sb = new StringBuilder();
      for (TreeItem i : tree.getItems()) {
        sb.append(i.getText(0)).append('=').append(i.getText(1)).append('\n');
        for (TreeItem c : i.getItems()) sb.append("  ").append(c.getText(0)).append('=').append(c.getText(1)).append('\n');
      }
      return sb.toString();
    });
    assertTrue(rows.contains(msg.infoStream("0", "video")), rows);
    assertTrue(rows.contains(msg.infoResolution() + "=320x240"), rows);
    assertTrue(rows.contains(msg.infoStream("1", "audio")), rows);
    // ffmpeg's sine source uses 44100 Hz when no sample rate is given.
    assertTrue(rows.contains(msg.infoSampleRate() + "=44100 Hz"), rows);
  }

  @Test
  @Order(10)
  void portChangeRestartsOnNewPort() throws Exception {
    int port = Server.get().getActiveHttpPort();
    act(() -> {
      Spinner sp = spinner(main(), 65535);
      sp.setSelection(port + 5);
      // setSelection fires no event by itself, so the Selection listener is notified by hand to
      // store the value.
      sp.notifyListeners(SWT.Selection, new Event());
    });
    assertEquals(port + 5, Cfg.HTTP_PORT.get());
    // The port is saved at once, but the server keeps the old one until restarted, which this
    // button offers.
    waitFor(() -> ui(() -> find(main(), Button.class, msg.prefServerRestartRequired()) != null));
    // a renderer starting to play leaves the restart owed
    Server.get().postEvent(new ServerEvent(EventType.SERVE_START, null, null));
    assertNotNull(ui(() -> find(main(), Button.class, msg.prefServerRestartRequired())));
    act(() -> click(find(main(), Button.class, msg.prefServerRestartRequired())));
    // Clicking the button restarts the server on the saved port.
    assertEquals(port + 5, Server.get().getActiveHttpPort());
    waitFor(() -> ui(() -> find(main(), Button.class, msg.prefServerRestartRequired()) == null));
  }

  /** The spinner whose maximum is max: 65535 for the port, 30 for the video quality. */
  static Spinner spinner(Composite parent, int max) {
    for (Control c : parent.getChildren()) {
      // Searches depth-first like find, and the first spinner with that maximum wins.
      if (c instanceof Spinner && ((Spinner) c).getMaximum() == max) return (Spinner) c;
      if (c instanceof Composite) {
        Spinner s = spinner((Composite) c, max);
        if (s != null) return s;
      }
    }
    return null;
  }

  @Test
  @Order(11)
  void registerWithUnknownKeyIsRefused() throws Exception {
    clickLater(msg.register());
    Shell dlg = dialog(msg.register());
    // The web stub refuses this key, and only the bad-key text of the error dialog is checked.
    act(() -> find(dlg, Text.class, null).setText("0123456789abcdef0123456789ABCDEF"));
    press(dlg, IDialogConstants.OK_LABEL);
    Shell err = dialog(msg.regError());
    assertNotNull(ui(() -> find(err, Label.class, msg.regErrorBadKey())));
    press(err, IDialogConstants.OK_LABEL);
    // The main window still shows the demo licence label after the refusal.
    assertNotNull(ui(() -> find(main(), CLabel.class, msg.licDemo())));
  }

  @Test
  @Order(12)
  void transcodingResetShowsDefaults() {
    act(() -> {
      Spinner sp = spinner(main(), 30);
      sp.setSelection(20);
      sp.notifyListeners(SWT.Selection, new Event());
    });
    assertEquals(20, Cfg.TCODE_VQSCALE.get());
    act(() -> click(find(main(), Button.class, msg.advReset())));
    // Reset restores 10 both in Cfg and in the spinner, so the widget has to show the stored value
    // rather than the one entered.
    assertEquals(10, Cfg.TCODE_VQSCALE.get());
    assertEquals(10, (int) ui(() -> spinner(main(), 30).getSelection()));
  }

  @Test
  @Order(20)
  void feedbackReachesStandIn() throws Exception {
    clickLater(msg.feedbackGeneral());
    Shell dlg = dialog(msg.feedbackGeneral());
    // Indexes 1 and 3 rely on each text field coming right after its label in the same parent.
    act(() -> {
      Control[] c = find(dlg, Text.class, null).getParent().getChildren(); // message, mail, data
      ((Text) c[1]).setText("Hello from the test");
      ((Text) c[3]).setText("user@mail.example");
    });
    press(dlg, IDialogConstants.OK_LABEL);
    // The mail entered is saved to the preferences when the feedback is sent.
    assertEquals("user@mail.example", Cfg.USER_MAIL.get());
    // After sending, a second dialog with the same title reports the result.
    Shell info = dialog(msg.feedbackGeneral());
    assertNotNull(ui(() -> find(info, Label.class, msg.feedbackSent())));
    press(info, IDialogConstants.OK_LABEL);
    String sent = Files.readString(feedback.toPath());
    // The stub wrote what it received into the feedback file: the mail, the message, and system
    // data that includes java.version.
    assertTrue(sent.contains("mail: user@mail.example\nmessage: Hello from the test"), sent);
    assertTrue(sent.contains("java.version"), sent);
  }

  @Test
  @Order(21)
  void logWindowShowsNewLines() throws Exception {
    act(() -> click(find(main(), Button.class, msg.logTitle())));
    Shell log = dialog(msg.logTitle());
    // The line is logged after the window opened, so the window must follow new lines and not only
    // show the log as it was when opened.
    Gui.log.info("line after opening");
    waitFor(() -> ui(() -> find(log, Text.class, null).getText().contains("line after opening")));
    act(() -> log.close());
  }

  @Test
  @Order(22)
  void formatsDialogListsFormats() throws Exception {
    clickLater(msg.mediaFormats());
    Shell dlg = dialog(msg.mediaFormats());
    assertTrue(ui(() -> find(dlg, Table.class, null).getItemCount()) > 50);
    press(dlg, IDialogConstants.OK_LABEL);
  }

  @Test
  @Order(23)
  void legalDialogOpens() throws Exception {
    clickLater(msg.legalButton());
    Shell dlg = dialog(msg.legalButton());
    // The legal text is shown in an SWT Browser widget.
    assertNotNull(ui(() -> find(dlg, org.eclipse.swt.browser.Browser.class, null)));
    press(dlg, IDialogConstants.OK_LABEL);
  }

  @Test
  @Order(99)
  void ctrlQQuitsAndStopsServer() throws Exception {
    act(() -> {
      Event e = new Event();
      // MOD1 is Ctrl on Linux and Command on macOS; together with 'q' it is the quit shortcut.
      e.stateMask = SWT.MOD1;
      e.keyCode = 'q';
      main().notifyListeners(SWT.KeyDown, e);
    });
    // The program thread ends when its event loop exits; it gets up to 20 s.
    main.join(20000);
    assertFalse(main.isAlive());
    // Quitting also stops the server.
    assertFalse(Server.get().isActive());
  }
}
