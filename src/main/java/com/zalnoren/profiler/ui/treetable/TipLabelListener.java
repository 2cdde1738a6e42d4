/*
 * Handles mouse events on the tooltip label built by TooltipHandler. A press selects the tree item
 * stored under the label's _TREEITEM key and fires a Selection event on the tree as if the click
 * had reached it. It then disposes the tooltip shell and returns focus to the tree. Leaving the
 * label only disposes the shell.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

final class TipLabelListener implements Listener {
  final TreeTable view;
  
  private TipLabelListener(TreeTable treeTableView) {
    view = treeTableView;
  }
  
  public void handleEvent(Event event) {
    Label label = (Label) event.widget;
    Shell shell = label.getShell();
    switch(event.type) {
    case SWT.MouseDown: 
      Event e = new Event();
      TreeItem item = (TreeItem) label.getData("_TREEITEM"); //$NON-NLS-1$
      // Assuming table is single select, set the selection as if
      // the mouse down event went through to the table
      if (item != null && !item.isDisposed()) {
        view.getTree().setSelection(new TreeItem[] { item });
        e.item = item;
        view.getTree().notifyListeners(SWT.Selection, e);
      }
      shell.dispose();
      view.getTree().setFocus();
      break;
    case SWT.MouseExit: 
      shell.dispose();
      break;
    }
  }

  TipLabelListener(TreeTable treeTableView, TipLabelListener unused) {
    this(treeTableView);
  }
}
