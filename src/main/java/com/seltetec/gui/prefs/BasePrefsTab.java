/*
 * Base for the preferences tabs: the constructor sets up a single-column GridLayout with 10-pixel
 * margins and spacing, then calls the subclass's create to add its widgets. Subclasses build
 * titled groups with makeGroup and place spinners with spinnerData. layout is kept as a field so
 * create can still adjust it, as MediaRootsTab does.
 */
package com.seltetec.gui.prefs;

import com.seltetec.gui.Gui;
import com.seltetec.gui.GuiMsg;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A preferences tab: a one-column grid that create() fills. create() runs from this
 * constructor, before the subclass's own field initializers, so subclasses keep their
 * widget fields without initializers.
 */
public abstract class BasePrefsTab extends Composite {

    /**
     * Set from Gui.msg while the base is built, before the constructor body calls create, so
     * create can use it.
     */
    protected final GuiMsg msg = Gui.msg;
    protected final GridLayout layout;

    public BasePrefsTab(Composite parent, int style) {
        super(parent, style);
        layout = new GridLayout();
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        layout.verticalSpacing = 10;
        setLayout(layout);
        create();
    }

    protected abstract void create();

    protected Group makeGroup(Composite parent, String text, int columns) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(text);
        group.setLayout(new GridLayout(columns, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return group;
    }

    protected GridData spinnerData() {
        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.END;
        // Right-aligned and 70 pixels wide, so spinners line up at the right edge of a group.
        gd.widthHint = 70;
        return gd;
    }
}
