/*
 * installMenu attaches a Copy item whose handler turns the current selection into text with
 * selectedText and puts it on the system clipboard as plain text. selectedText walks the selected
 * items in the order the tree returns them and writes each as one tab-separated line. The menu
 * belongs to the tree it is given.
 */
package com.seltetec.gui.widgets;

import com.seltetec.gui.Gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Helpers for trees.
 */
public final class TreeComposite {

    private TreeComposite() {
    }

    /**
     * Gives the tree a context menu that copies the selected rows, one line each with the columns
     * separated by tabs.
     */
    public static void installMenu(final Tree tree) {
        Menu menu = new Menu(tree);
        MenuItem copy = new MenuItem(menu, SWT.PUSH);
        copy.setText(Gui.msg.copy());
        copy.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                String text = selectedText(tree);
                // An empty selection gives an empty string, and the clipboard is then left as it
                // was.
                if (text.length() == 0) {
                    return;
                }
                // A new Clipboard is made on each copy and disposed right after setting its
                // contents.
                Clipboard cb = new Clipboard(tree.getDisplay());
                cb.setContents(new Object[] {text}, new Transfer[] {TextTransfer.getInstance()});
                cb.dispose();
            }
        });
        tree.setMenu(menu);
    }

    static String selectedText(Tree tree) {
        // A tree with no TreeColumn still has one text per item, at index 0, so at least one
        // column is read; two rows over three columns give a, b, c and d, e, f joined by tabs, one
        // row per line.
        int columns = Math.max(1, tree.getColumnCount());
        StringBuilder sb = new StringBuilder();
        for (TreeItem item : tree.getSelection()) {
            for (int i = 0; i < columns; i++) {
                if (i > 0) {
                    sb.append('\t');
                }
                sb.append(item.getText(i));
            }
            // Every line, the last included, ends with the platform's line separator.
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }
}
