/*
 * A resizable JFace dialog with a message box, an e-mail field and a read-only box showing the
 * text from setData. OK requires a non-blank message. It saves the e-mail in Cfg, starts a
 * background thread that posts the three values as a form, and closes the dialog at once. When the
 * post finishes, the thread hands the HTTP status back to the UI thread, which shows a success or
 * error box over the parent shell.
 */
package com.seltetec.gui;

import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.util.UTF8;

import java.net.URLEncoder;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Sends the user's message and e-mail, with the text setData gives, to the vendor's feedback
 * address. The e-mail is kept for the next time.
 */
public class FeedbackDialog extends Dialog {

  private static final String FEEDBACK_URL = "http://feedback.example/feedback.php";

  private final GuiMsg msg = Gui.msg;
  private Text message;
  private Text mail;
  private Text info;
  /**
   * Starts empty so createDialogArea has text to show even if setData is never called.
   */
  private String data = "";

  public FeedbackDialog(Shell parent) {
    super(parent);
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    if (Gui.useAppIcon()) shell.setImages(Gui.getAppIcons());
  }

  @Override
  protected boolean isResizable() {
    return true;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    new Label(area, SWT.NONE).setText(msg.feedbackText());
    message = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.heightHint = 120;
    message.setLayoutData(gd);

    new Label(area, SWT.NONE).setText(msg.feedbackMail());
    mail = new Text(area, SWT.BORDER);
    // Prefilled with the e-mail Cfg kept from the last time, or left empty.
    mail.setText(Cfg.USER_MAIL.nvl(""));
    mail.setLayoutData(Gui.gdFillHorizontal());

    new Label(area, SWT.NONE).setText(msg.feedbackData());
    info = new Text(area, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
    info.setText(data);
    GridData igd = new GridData(GridData.FILL_BOTH);
    igd.heightHint = 100;
    info.setLayoutData(igd);
    return area;
  }

  @Override
  protected Point getInitialSize() {
    return new Point(500, 480);
  }

  /** The text sent along with the message (the system information). */
  public void setData(String data) {
    // setData may come before or after the dialog opens. Before, info does not exist yet and
    // createDialogArea copies data; after, the text widget is updated directly.
    this.data = data != null ? data : "";
    if (info != null && !info.isDisposed()) info.setText(this.data);
  }

  @Override
  protected void okPressed() {
    final String text = message.getText().trim();
    // A blank message keeps the dialog open and moves focus back to it.
    if (text.length() == 0) {
      message.setFocus();
      return;
    }
    final String email = mail.getText().trim();
    // A blank e-mail clears the stored one instead of saving "".
    Cfg.USER_MAIL.set(email.length() > 0 ? email : null);
    // Display and parent are captured now because super.okPressed closes this dialog's shell
    // before the send ends.
    final Display display = getShell().getDisplay();
    final Shell parent = getParentShell();
    // Sending runs off the UI thread so that waitForDone never freezes the interface.
    new Thread("Feedback") {
      public void run() {
        final int status = send(text, email, data);
        // A disposed display can't take asyncExec, so the result is dropped once the application
        // has shut down.
        if (display.isDisposed()) return;
        display.asyncExec(new Runnable() {
          public void run() {
            // Only 200 counts as sent. Any other status, including 0 for a failed send, is shown
            // as an error with its number.
            if (status == 200) {
              MessageDialogEx.openInformation(parent, msg.feedbackGeneral(), msg.feedbackSent());
            } else {
              MessageDialogEx.openError(parent, msg.feedbackGeneral(), msg.feedbackError(Integer.toString(status)));
            }
          }
        });
      }
    }.start();
    super.okPressed();
  }

  /** Posts the feedback form; returns the HTTP status, or 0 when nothing came back. */
  private static int send(String text, String email, String data) {
    HttpClient client = Server.get().getHttpClient();
    ContentExchange post = new ContentExchange(false);
    try {
      // Each value is URL-encoded so an "&" or "=" in the text can't split the form: "a&b" becomes
      // "a%26b", and a space becomes "+".
      String form = "mail=" + URLEncoder.encode(email, UTF8.CHARSET)
          + "&message=" + URLEncoder.encode(text, UTF8.CHARSET)
          + "&data=" + URLEncoder.encode(data, UTF8.CHARSET);
      post.setMethod("POST");
      post.setURL(FEEDBACK_URL);
      post.setRequestContentType("application/x-www-form-urlencoded; charset=UTF-8");
      post.setRequestContent(new ByteArrayBuffer(form.getBytes(UTF8.CHARSET)));
      client.send(post);
      // Blocks this background thread until the exchange completes or fails.
      post.waitForDone();
      return post.getResponseStatus();
    } catch (Throwable t) {
      Gui.log.error("Feedback error", t);
      return 0;
    }
  }
}
