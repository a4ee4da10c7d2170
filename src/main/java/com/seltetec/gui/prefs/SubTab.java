/*
 * Subtitle preferences: two check boxes made by Gui.configCheckBox for Cfg.SUB and Cfg.SUB_ALWAYS,
 * and a read-only code page list whose items are SubCache.SUB_CP. The list stores the chosen
 * position, not its text, in Cfg.SUB_CP as soon as the selection changes.
 */
package com.seltetec.gui.prefs;

import com.seltetec.gui.Gui;
import com.seltetec.srv.Cfg;
import com.seltetec.srv.file.SubCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public final class SubTab extends BasePrefsTab {

    public SubTab(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void create() {
        Group grp = makeGroup(this, msg.subCaption(), 2);
        // Both boxes span the two columns, so the label and the list below share one row.
        Gui.configCheckBox(grp, Cfg.SUB, msg.subEnable()).setLayoutData(span2());
        Gui.configCheckBox(grp, Cfg.SUB_ALWAYS, msg.subAlways()).setLayoutData(span2());
        Label lbl = new Label(grp, SWT.NONE);
        lbl.setText(msg.subCodePage() + ':');
        final Combo cp = new Combo(grp, SWT.READ_ONLY);
        cp.setItems(SubCache.SUB_CP);
        // Shows the stored index, with nvl(0) falling back to the first entry; since only the
        // index is saved, reordering SUB_CP changes what saved settings mean.
        cp.select(Cfg.SUB_CP.nvl(0));
        // Shows up to 20 entries before the list scrolls.
        cp.setVisibleItemCount(20);
        cp.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Cfg.SUB_CP.set(cp.getSelectionIndex());
            }
        });
    }

    private static GridData span2() {
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        return gd;
    }
}
