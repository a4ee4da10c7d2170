/*
 * Shows the current license state and lets the user activate or deactivate a key through a remote
 * HTTP call. The button handler gathers a key, disables the button, starts a throbber and runs
 * UpdateThread off the UI thread. The thread performs the request, updates Cfg.DATA and records an
 * HTTP-style status code. It then hands that code back to the UI thread, where stopReg refreshes
 * the labels and shows a result dialog. Every UI callback checks isDisposed because the tab may
 * close while the request is still running.
 */
package com.seltetec.gui.prefs;

import com.seltetec.gui.Gui;
import com.seltetec.gui.InputDialogEx;
import com.seltetec.gui.MessageDialogEx;
import com.seltetec.gui.progress.ProgressImage;
import com.seltetec.gui.progress.Throbber16;
import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.util.Encoder;
import com.seltetec.util.FinalObject;
import com.seltetec.util.Platform;
import com.seltetec.util.Strings;
import com.seltetec.util.UTF8;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public final class LicenseTab extends BasePrefsTab {

    /**
     * License type label. It also hosts the progress throbber shown during a request.
     */
    private CLabel licInfo;
    /**
     * Smaller, indented line under licInfo, showing the expiry or upgrade text.
     */
    private CLabel licExpire;
    /**
     * Toggles between register and unregister, and is disabled while a request is running.
     */
    private Button btnReg;
    private ProgressImage progress;

    public LicenseTab(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void create() {
        layout.verticalSpacing = 5;
        Group grpReg = makeGroup(this, msg.currentLicense(), 2);
        GridData gdlbl = Gui.gdFillHorizontal();
        gdlbl.verticalIndent = 5;
        licInfo = new CLabel(grpReg, SWT.LEFT);
        licInfo.setLeftMargin(0);
        licInfo.setImage(Gui.regImage("/com/seltetec/gui/rc/key.png"));
        licInfo.setText(getLicText());
        licInfo.setLayoutData(gdlbl);
        progress = new ProgressImage(licInfo, Throbber16.get());
        progress.setWaitMsg(msg.pleaseWait());
        btnReg = new Button(grpReg, SWT.PUSH);
        GridData gdBtnReg = new GridData();
        gdBtnReg.verticalIndent = 5;
        gdBtnReg.verticalSpan = 2;
        btnReg.setText(getLicBtnText());
        btnReg.setLayoutData(gdBtnReg);
        btnReg.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                onRegClick();
            }
        });
        licExpire = new CLabel(grpReg, SWT.LEFT);
        licExpire.setText(getLicExpireText());
        // Platform.choose picks a platform-dependent size step for the secondary text. The left
        // margin of 22 indents it under licInfo's icon.
        FontData[] fd = Gui.resizeFont(licExpire.getFont().getFontData(), (Integer) Platform.choose(0, -2, -1));
        licExpire.setFont(Gui.regFont(fd));
        licExpire.setLeftMargin(22);
        
        Group grpHowTo = makeGroup(this, msg.licHowto(), 1);
        Label lblHowTo = new Label(grpHowTo, SWT.WRAP);
        lblHowTo.setText(msg.licHowtoText());
        lblHowTo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    private String getLicText() {
        switch (Cfg.DATA.getType()) {
            case PERSONAL:
                return msg.licPersonal();
            case MULTIROOM:
                return msg.licMultiroom();
            case STARTER:
                return msg.licStarter();
            default:
                return msg.licDemo();
        }
    }

    private String getLicExpireText() {
        switch (Cfg.DATA.getType()) {
            case DEMO:
                return msg.licDemoExpires();
            default:
                return msg.licFreeUpgrade(Cfg.DATA.getExpire());
        }
    }

    private String getLicBtnText() {
        // When Cfg.DATA.isData() returns true the button reads register; otherwise it reads
        // unregister. onRegClick makes the same branch.
        return Cfg.DATA.isData() ? msg.register() : msg.unregister();
    }

    /**
     * Called after any change to Cfg.DATA. The deep layout is needed because the new texts can
     * differ in length.
     */
    void updateLicInfo() {
        licInfo.setText(getLicText());
        licExpire.setText(getLicExpireText());
        btnReg.setText(getLicBtnText());
        licInfo.getParent().layout(true, true);
    }

    private void onRegClick() {
        final String key;
        final String title = Cfg.DATA.isData() ? msg.register() : msg.unregister();
        // This branch asks for a new key. The other branch confirms removal and reuses the stored
        // serial as the key.
        if (Cfg.DATA.isData()) { // register?
            InputDialog dlg = new InputDialogEx(getShell(), title, msg.enterLic(), "", new IInputValidator() {
                @Override
                public String isValid(String newText) {
                    // OK is enabled only for exactly 32 characters. A non-null return, even an
                    // empty string, tells InputDialog that the input is invalid.
                    return newText != null && newText.length() == 32 ? null : "";
                }
            });
            if (dlg.open() == InputDialog.CANCEL) {
                return;
            }
            key = dlg.getValue();
        } else { // unregister?
            if (!MessageDialogEx.openConfirm(getShell(), title, msg.regConfirmUnregister())) {
                return;
            }
            key = Cfg.DATA.getSerial();
        }
        startReg(true);
        // Deactivation is true when Cfg.DATA.isData() is false, which is the unregister branch
        // above.
        new UpdateThread(key, !Cfg.DATA.isData()).start();
    }

    private void startReg(boolean running) {
        if (isDisposed()) {
            return;
        }
        btnReg.setEnabled(!running);
        progress.setActive(running);
    }

    /**
     * Runs on the UI thread with the status code from UpdateThread. 200 reports success. 400 and
     * 404 report a bad key. 501 reports expiry, and is also set locally when the computed date is
     * too old. Anything else, including 500 from a failed request, reports a server error.
     */
    private void stopReg(int code, boolean deactivate) {
        if (isDisposed()) {
            return;
        }
        startReg(false);
        updateLicInfo();
        String txt = null;
        switch (code) {
            case 200:
                txt = deactivate ? msg.regDeactivated() : msg.regActivated();
                MessageDialogEx.openInformation(getShell(), msg.shortName(), txt);
                return;
            case 400: // bad request
            case 404: // unknown key
                txt = msg.regErrorBadKey();
                break;
            case 409: // already registered
                // During deactivation, a 409 answer is treated as success: the local license is
                // cleared just as it would be for 200.
                if (deactivate) {
                    Cfg.DATA.set(null);
                    updateLicInfo();
                    MessageDialogEx.openInformation(getShell(), msg.shortName(), msg.regDeactivated());
                    return;
                }
                txt = msg.regErrorAlreadyActivated();
                break;
            case 501: // not implemented - expired
                txt = msg.regErrorExpired();
                break;
            default:
                txt = msg.regErrorServer();
                break;
        }
        if (txt != null) {
            MessageDialogEx.openError(getShell(), msg.regError(), txt);
        }

    }

    private class UpdateThread extends Thread {

        private final String key;
        private final boolean deactivate;

        private UpdateThread(String key, boolean deactivate) {
            this.key = key;
            this.deactivate = deactivate;
            // Daemon, so a pending request does not keep the JVM alive at exit.
            setDaemon(true);
        }

        @Override
        public void run() {
            HttpClient client = Server.get().getHttpClient();
            ContentExchange get = new ContentExchange(false);
            // Holds the status so the UI-thread Runnable below can read the final value. It starts
            // at 0 and ends as a server code, 501 or 500.
            final FinalObject<Integer> status = new FinalObject<Integer>(0);
            try {
                String addr = "http://licensing.example/"
                        + (!deactivate ? "activate.php" : "deactivate.php")
                        + "?key=" + key;
                get.setMethod("GET");
                get.setURL(addr);
                client.send(get);
                get.waitForDone();
                status.set(get.getResponseStatus());
                if (status.get() == 200) {
                    if (deactivate) {
                        Cfg.DATA.set(null);
                    } else {
                        // The reply is a '|'-separated list. Field 1 is a millisecond timestamp
                        // and field 3 is the type. A short or non-numeric reply throws, and the
                        // catch turns that into status 500.
                        String response = new String(get.getResponseContentBytes(), UTF8.CHARSET).trim();
                        List<String> lp = Strings.fastSplit(response, '|', true);
                        int type = Integer.parseInt(lp.get(3));
                        long ex = Long.parseLong(lp.get(1));
                        Calendar cal = new GregorianCalendar();
                        cal.setTimeInMillis(ex);
                        // The type picks how many years are added to the timestamp: 0 adds 2, 1
                        // adds 3 and 2 adds 1. Any other type adds nothing.
                        if (type == 0) {
                            cal.add(Calendar.YEAR, 2);
                        } else if (type == 1) {
                            cal.add(Calendar.YEAR, 3);
                        } else if (type == 2) {
                            cal.add(Calendar.YEAR, 1);
                        }
                        // The license is stored only if Cfg.STAMP is not after the extended date.
                        // Otherwise the status becomes 501 and nothing is saved.
                        if (Cfg.STAMP <= cal.getTimeInMillis()) {
                            // Type, date and key are encoded with a key made from the decimal
                            // string of Cfg.APP_DIR's total space, and the result is stored in
                            // Cfg.DATA.
                            Object[] data = {type, cal.getTimeInMillis(), key};
                            String k = Long.toString(Cfg.APP_DIR.getTotalSpace());
                            Encoder enc = new Encoder(k.toCharArray());
                            String val = enc.encode(data);
                            Cfg.DATA.set(val);
                        } else {
                            status.set(501);
                        }
                    }
                }
            } catch (Throwable t) {
                Gui.log.error("Registration error", t);
                status.set(500);
            }
            if (!isDisposed()) {
                // Widgets may only be touched on the display thread, so the result is posted
                // there. If the tab is already disposed, no callback is made.
                getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        stopReg(status.get(), deactivate);
                    }
                });
            }

        }

    }
}
