/*
 * Builds the Advanced preferences tab: server name, HTTP port and discovery, transcoding options,
 * and start-minimized, auto-run or dock-icon switches depending on the platform. Most widgets come
 * from Gui.configCheckBox and Gui.configSpinner, which bind them to Cfg entries. Edits that only
 * take effect after a server restart post SERVER_RESTART_INCREMENT or SERVER_RESTART_DECREMENT
 * events tagged with a RestartBits value. PreferencesPanel collects those bits and shows its
 * restart button while any bit is set.
 */
package com.seltetec.gui.prefs;

import com.seltetec.gui.Gui;
import com.seltetec.gui.os.OSFactory;
import com.seltetec.srv.Cfg;
import com.seltetec.srv.Server;
import com.seltetec.srv.config.CmdArgs;
import com.seltetec.srv.event.EventType;
import com.seltetec.srv.event.ServerEvent;
import com.seltetec.util.Platform;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;

public class AdvancedTab extends BasePrefsTab {

    public AdvancedTab(TabFolder parent, int style) {
        super(parent, style);
    }

    @Override
    protected void create() {

        createServerNameGroup();
        createNetworkGroup();
        createTranscodingGroup();
        Gui.configCheckBox(this, Cfg.START_MINIMIZED, msg.startMinimized(), true);
        // Auto-run is only offered on Windows, and the checkbox's initial state is read from the
        // platform enhancer rather than from Cfg.
        if (Platform.isWin()) {
            final Button chkAutoRun = new Button(this, SWT.CHECK);
            chkAutoRun.setText(msg.advAutoRun());
            chkAutoRun.setSelection(OSFactory.ENHANCER.isAutoRun());
            chkAutoRun.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Unchecking passes null to remove the entry. Checking registers the
                    // executable in Cfg.APP_DIR, with forward slashes turned into backslashes,
                    // followed by the HIDDEN command-line argument.
                    if (!chkAutoRun.getSelection()) {
                        OSFactory.ENHANCER.setAutoRun(null);
                    } else {
                        File file = new File(Cfg.APP_DIR, "seltetec.exe");
                        String path = file.getPath().replace('/', '\\');
                        OSFactory.ENHANCER.setAutoRun(path + ' ' + CmdArgs.Arg.HIDDEN.aname);
                    }
                }
            });
        }
        if (Platform.isMac()) {
            Gui.configCheckBox(this, Cfg.SHOW_DOCK_ICON, msg.showDockIconAlways());
        }
    }

    /**
     * Two-column group. The quality label and spinner share one row; each checkbox, the reset
     * button, the separator and the warning span both columns.
     */
    private void createTranscodingGroup() {
        Group tcode = makeGroup(this, msg.advTranscoding(), 2);
        Label lblVqscale = new Label(tcode, SWT.NONE);
        lblVqscale.setText(msg.advVqscale() + ':');
        lblVqscale.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Read-only spinner bound to Cfg.TCODE_VQSCALE, limited to the range 0 to 30.
        final Spinner vqScale = Gui.configSpinner(tcode, SWT.BORDER | SWT.READ_ONLY, Cfg.TCODE_VQSCALE, 0, 30, 5, 5, true);
        vqScale.setLayoutData(spinnerData());
        final Button chkAspect = Gui.configCheckBox(tcode, Cfg.TCODE_16x9, msg.advAspectFoce16x9());
        GridData aspectData = new GridData();
        aspectData.horizontalSpan = 2;
        chkAspect.setLayoutData(aspectData);
        final Button chkLbox = Gui.configCheckBox(tcode, Cfg.TCODE_LETTERBOX, msg.advLetterbox());
        GridData lboxData = new GridData();
        lboxData.horizontalSpan = 2;
        chkLbox.setLayoutData(lboxData);
        final Button chkDlace = Gui.configCheckBox(tcode, Cfg.TCODE_DEINTERLACE, msg.advDeinterlace());
        GridData dlaceData = new GridData();
        dlaceData.horizontalSpan = 2;
        chkDlace.setLayoutData(dlaceData);
        Button btnReset = new Button(tcode, SWT.PUSH);
        btnReset.setText(msg.advReset());
        GridData btnData = new GridData();
        btnData.horizontalSpan = 2;
        btnData.horizontalAlignment = SWT.CENTER;
        btnReset.setLayoutData(btnData);
        btnReset.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Cfg.TCODE_VQSCALE.reset();
                vqScale.setSelection(Cfg.TCODE_VQSCALE.get());
                Cfg.TCODE_DEINTERLACE.reset();
                chkDlace.setSelection(Cfg.TCODE_DEINTERLACE.get());
                Cfg.TCODE_16x9.reset();
                chkAspect.setSelection(Cfg.TCODE_16x9.get());
                Cfg.TCODE_LETTERBOX.reset();
                chkLbox.setSelection(Cfg.TCODE_LETTERBOX.get());
            }
        });
        // warn msg
        Label sep = new Label(tcode, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData sepData = new GridData(GridData.FILL_HORIZONTAL);
        sepData.horizontalSpan = 2;
        sep.setLayoutData(sepData);
        Label warn = new Label(tcode, SWT.WRAP | SWT.CENTER);
        warn.setText(msg.advBitrateWarn());
        if (Platform.isMac()) {
            // On macOS the warning is drawn one font step smaller by passing -1 to Gui.resizeFont.
            warn.setFont(Gui.regFont(Gui.resizeFont(warn.getFont().getFontData(), -1)));
        }
        GridData warnData = new GridData(GridData.FILL_HORIZONTAL);
        warnData.horizontalSpan = 2;
        warnData.horizontalAlignment = SWT.CENTER;
        warn.setLayoutData(warnData);
    }

    private void createVideoGroup() {
        Group video = makeGroup(this, msg.advVideo(), 2);
        Gui.configCheckBox(video, Cfg.VIDEO_UPSCALE, msg.advVideoUpscale(), msg.advVideoUpscaleWarn());
    }

    private void createNetworkGroup() {
        Group network = makeGroup(this, msg.advNetwork(), 2);
        Label lblPort = new Label(network, SWT.NONE);
        lblPort.setText(msg.advHttpPort() + ':');
        GridData lblPortData = new GridData(GridData.FILL_HORIZONTAL);
        lblPortData.verticalAlignment = SWT.CENTER;
        lblPort.setLayoutData(lblPortData);
        // The port is limited to the range 80 to 65535.
        Spinner spinner = Gui.configSpinner(network, SWT.BORDER, Cfg.HTTP_PORT, 80, 65535, 1, 1, true);
        spinner.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // A negative active port means no HTTP listener is running, so there is nothing to
                // restart. Otherwise the active port is compared with the stored setting. For
                // example, with active port 8080, moving to 8081 sets the HTTP_PORT restart bit,
                // and moving back to 8080 clears it again.
                int port = Server.get().getActiveHttpPort();
                if (port < 0) {
                    return; // no active port, no restart required
                }
                Server.get().postEvent(new ServerEvent(
                        port != Cfg.HTTP_PORT.get()
                        ? EventType.SERVER_RESTART_INCREMENT
                        : EventType.SERVER_RESTART_DECREMENT, RestartBits.HTTP_PORT));
            }
        });
        spinner.setLayoutData(spinnerData());
        Button discovery = Gui.configCheckBox(network, Cfg.UPNP_CONSTANT_DISCOVERY, msg.advConstantDiscovery(), msg.advConstantDiscoveryWarn());
        GridData dd = new GridData();
        dd.horizontalSpan = 2;
        discovery.setLayoutData(dd);
    }

    private void createServerNameGroup() {
        Group sname = makeGroup(this, msg.cfgServerName(), 2);
        // Fixed label that sits before the editable name field.
        Label lblSeltetec = new Label(sname, SWT.NONE);
        lblSeltetec.setText("selteTec");
        final Text name = new Text(sname, SWT.BORDER);
        // A missing name is shown as an empty field, and the field holds at most 64 characters.
        name.setText(Cfg.SERVER_NAME.nvl(""));
        name.setTextLimit(64);
        name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        name.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // The name is saved only when focus leaves the field, and only if the trimmed text
                // differs from the stored value (null counts as empty). This path only ever sets
                // the SERVER_NAME restart bit and never clears it.
                String n = name.getText().trim();
                if (!Cfg.SERVER_NAME.nvl("").equals(n)) {
                    Cfg.SERVER_NAME.set(n);
                    Server.get().postEvent(new ServerEvent(
                            EventType.SERVER_RESTART_INCREMENT, RestartBits.SERVER_NAME));
                }
            }
        });
    }
}
