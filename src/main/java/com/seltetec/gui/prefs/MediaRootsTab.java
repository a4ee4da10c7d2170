/*
 * Builds one group per media kind, each holding a table of folder and alias, a column of Add, Edit
 * alias and Remove buttons, and the hide and flat check boxes. The handlers change the RootFolders
 * object directly and then rebuild the whole table from it with fill, reselecting a row afterwards
 * where one makes sense. Table row indexes equal indexes into roots.files and roots.aliases, and
 * every handler relies on that.
 */
package com.seltetec.gui.prefs;

import com.seltetec.gui.Gui;
import com.seltetec.gui.InputDialogEx;
import com.seltetec.gui.os.OSFactory;
import com.seltetec.srv.Cfg;
import com.seltetec.srv.config.RootFolders;

import java.io.File;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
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

/**
 * The Video, Music and Photo root folders with their aliases and their hide and flat switches.
 * Every change is stored at once, so the next browse request sees it.
 */
public final class MediaRootsTab extends BasePrefsTab {

    public MediaRootsTab(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void create() {
        // Tighter than the base's 10 pixels, since three groups stack in this tab.
        layout.verticalSpacing = 5;
        createRoots(Cfg.VIDEO, msg.videoRoots());
        createRoots(Cfg.MUSIC, msg.musicRoots());
        createRoots(Cfg.PHOTO, msg.photoRoots());
    }

    private void createRoots(final RootFolders roots, final String title) {
        Group grp = makeGroup(this, title, 2);
        // FILL_BOTH replaces makeGroup's horizontal fill, so the three groups also share any spare
        // height.
        grp.setLayoutData(new GridData(GridData.FILL_BOTH));

        final Table table = new Table(grp, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        table.setHeaderVisible(true);
        GridData tdata = new GridData(GridData.FILL_BOTH);
        // Room for about three rows before the table scrolls.
        tdata.heightHint = table.getItemHeight() * 3;
        table.setLayoutData(tdata);
        TableColumn cfolder = new TableColumn(table, SWT.NONE);
        cfolder.setText(msg.rootFolder());
        cfolder.setWidth(260);
        TableColumn calias = new TableColumn(table, SWT.NONE);
        calias.setText(msg.rootAlias());
        calias.setWidth(120);
        // fill must run after both columns exist, since it sets text in columns 0 and 1.
        fill(table, roots);

        Composite buttons = new Composite(grp, SWT.NONE);
        GridLayout blayout = new GridLayout();
        blayout.marginWidth = 0;
        blayout.marginHeight = 0;
        buttons.setLayout(blayout);
        // The buttons sit at the top of the second column, beside the table.
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

        Button btnAdd = button(buttons, msg.rootAdd());
        btnAdd.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The folder dialog starts at the last root in the list, or at the user's home
                // folder when the list is empty; with roots /media/a and /media/b it starts at
                // /media/b.
                String start = roots.size() > 0 ? roots.files.get(roots.size() - 1).getPath() : Cfg.USER_HOME_DIR.getPath();
                String dir = OSFactory.ENHANCER.openDir(getShell(), SWT.NONE, title, msg.rootSelect(), start);
                // Null means the dialog was cancelled, and nothing changes.
                if (dir != null) {
                    // A new root gets an empty alias and goes last, which is why the last row is
                    // selected after the refill.
                    roots.addFile(new File(dir), "");
                    fill(table, roots);
                    table.select(roots.size() - 1);
                }
            }
        });

        final Button btnAlias = button(buttons, msg.rootEditAlias());
        final Listener editAlias = new Listener() {
            @Override
            public void handleEvent(Event event) {
                int index = table.getSelectionIndex();
                // With no row selected there is nothing to edit.
                if (index < 0) {
                    return;
                }
                // The dialog gets the selected row's folder path and its current alias, both read
                // at the same index.
                InputDialog dlg = new InputDialogEx(getShell(), roots.files.get(index).getPath(),
                        msg.rootAliasPrompt(), roots.aliases.get().get(index), null);
                if (dlg.open() == Window.OK) {
                    // Surrounding spaces are cut before storing, so a blank entry stores an empty
                    // alias.
                    roots.setAlias(index, dlg.getValue().trim());
                    fill(table, roots);
                    // fill empties the table and so clears the selection; the edited row is
                    // selected again.
                    table.select(index);
                }
            }
        };
        btnAlias.addListener(SWT.Selection, editAlias);
        // Double-click or Enter on a row edits its alias just like the button.
        table.addListener(SWT.DefaultSelection, editAlias);

        Button btnRemove = button(buttons, msg.rootRemove());
        btnRemove.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                int index = table.getSelectionIndex();
                if (index >= 0) {
                    // After removal no row is selected, since fill empties the table first.
                    roots.removeFile(index);
                    fill(table, roots);
                }
            }
        });

        Composite checks = new Composite(grp, SWT.NONE);
        GridLayout clayout = new GridLayout(2, false);
        clayout.marginHeight = 0;
        checks.setLayout(clayout);
        GridData cdata = new GridData();
        // Spans both columns, so the check boxes sit below the table and buttons.
        cdata.horizontalSpan = 2;
        checks.setLayoutData(cdata);
        Gui.configCheckBox(checks, roots.hide, msg.rootHide());
        Gui.configCheckBox(checks, roots.flat, msg.rootFlat());
    }

    private static Button button(Composite parent, String text) {
        Button btn = new Button(parent, SWT.PUSH);
        btn.setText(text);
        // FILL_HORIZONTAL makes every button as wide as the widest in the column.
        btn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return btn;
    }

    private static void fill(Table table, RootFolders roots) {
        // Rebuilds every row from roots, so any selection is lost and callers reselect themselves.
        table.removeAll();
        for (int i = 0; i < roots.size(); i++) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(0, roots.files.get(i).getPath());
            item.setText(1, roots.aliases.get().get(i));
        }
    }
}
