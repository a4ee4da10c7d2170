/*
 * Hosts the preferences tabs and a server-restart button that appears only while at least one
 * setting needs a restart. Tabs report such settings as server events whose source is an Integer
 * bit (RestartBits). onServerEvent merges these bits into the restart mask and then calls
 * checkRestart on the UI thread, which creates or removes the button. The panel registers as a
 * server listener on construction and unregisters on dispose, so events stop reaching a disposed
 * panel.
 */
package com.seltetec.gui.prefs;

import com.seltetec.gui.Gui;
import com.seltetec.gui.GuiMsg;
import com.seltetec.srv.Server;
import com.seltetec.srv.event.ServerEvent;
import com.seltetec.srv.event.ServerEventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public final class PreferencesPanel extends Composite
        implements ServerEventListener, Listener {

    private final GuiMsg msg = Gui.msg;
    /**
     * Bit mask of settings still waiting for a restart. 0 means none, and any non-zero value shows
     * the button.
     */
    private int restart;
    private Button btnRestart;

    public PreferencesPanel(Composite parent) {
        super(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        setLayout(layout);
        layout.verticalSpacing = 0;

        createPanel();

        // Registration and its removal on dispose are paired; without the removal, the server
        // would keep calling into a disposed widget.
        Server.get().addServerListener(this);
        addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Server.get().removeServerEventListener(PreferencesPanel.this);
            }
        });
    }

    private void createPanel() {
        final TabFolder tabs = new TabFolder(this, SWT.NONE);
        tabs.setLayoutData(new GridData(GridData.FILL_BOTH));

        final TabItem avTab = new TabItem(tabs, SWT.NONE);
        avTab.setText(msg.avDirs());
        // Tab items are shown in creation order: media roots, subtitles, advanced, license.
        avTab.setControl(new MediaRootsTab(tabs, SWT.NONE));

        final TabItem subTab = new TabItem(tabs, SWT.NONE);
        subTab.setText(msg.subCaption());
        subTab.setControl(new SubTab(tabs, SWT.NONE));

        final TabItem advTab = new TabItem(tabs, SWT.NONE);
        advTab.setText(msg.prefsAdvanced());
        advTab.setControl(new AdvancedTab(tabs, SWT.NONE));

        final TabItem licTab = new TabItem(tabs, SWT.NONE);
        licTab.setText(msg.license());
        licTab.setControl(new LicenseTab(tabs, SWT.NONE));
    }

    @Override
    public void onServerEvent(final ServerEvent event) {
        if (isDisposed()) {
            return;
        }
        boolean changed = false;
        Integer bits;
        // Server start, stop or error clears all pending bits, because a fresh state needs no
        // restart. Event types not listed leave the mask unchanged and return early.
        switch (event.type) {
            case SERVER_STOP:
            case SERVER_START:
            case SERVER_ERROR:
                restart = 0;
                changed = true;
                break;
            case SERVER_RESTART_INCREMENT:
                bits = (Integer) event.getSource();
                if (bits == null) {
                    return;
                }
                // A bit is set only if not all of it is already set, and cleared only if all of it
                // is set. For example, with HTTP_PORT and SERVER_NAME pending, a decrement for
                // HTTP_PORT leaves SERVER_NAME, so the button stays.
                if ((restart & bits) != bits) {
                    restart |= bits;
                    changed = true;
                }
                break;
            case SERVER_RESTART_DECREMENT:
                bits = (Integer) event.getSource();
                if (bits == null) {
                    return;
                }
                if ((restart & bits) == bits) {
                    restart &= ~bits;
                    changed = true;
                }
                break;
        }
        if (!changed) {
            return;
        }
        // syncExec runs checkRestart on the display thread and blocks the caller until it
        // finishes.
        getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                checkRestart();
            }
        });
    }

    private void checkRestart() {
        if (isDisposed()) {
            return;
        }
        // A negative mask is forced back to 0 so that it hides the button.
        if (restart < 0) {
            restart = 0;
        }
        // The button is created or disposed only when its visibility changes. The shell's modified
        // flag follows the button.
        if (restart == 0) {
            if (btnRestart != null) {
                btnRestart.removeListener(SWT.Selection, this);
                btnRestart.dispose();
                btnRestart = null;
                layout(true, true);
                getShell().setModified(false);
            }
        } else {
            if (btnRestart == null) {
                btnRestart = new Button(this, SWT.PUSH);
                btnRestart.setText(msg.prefServerRestartRequired());
                GridData gd = new GridData();
                gd.grabExcessHorizontalSpace = true;
                gd.horizontalAlignment = SWT.CENTER;
                gd.verticalIndent = 5;
                btnRestart.setLayoutData(gd);
                btnRestart.addListener(SWT.Selection, this);
                layout(true, true);
                getShell().setModified(true);
            }
        }
    }

    @Override
    public void handleEvent(Event event) {
        Server.get().setActive(false);
        Server.get().setActive(true);
    }
}
