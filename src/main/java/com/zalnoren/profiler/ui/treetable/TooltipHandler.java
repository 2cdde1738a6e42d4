/*
 * Opens a small shell over a tree cell on mouse hover and closes it on key presses, mouse presses
 * or moves, disposal, or a timer. On hover it asks the view's model for the cell's text and
 * replaces any open tip. It builds a tool shell holding one Label, aligned to the cell's text
 * bounds, and schedules run to close it. The tip field holds the current shell and is shared by
 * handleEvent, run and the timer, while TipLabelListener handles clicks on the label.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Shows custom tool tips for the cells of the tree.
 */
public final class TooltipHandler implements Runnable, Listener {
  private final TipLabelListener labelListener;
  /**
   * Open tip shell, or null; it may already be disposed if TipLabelListener closed it.
   */
  private Shell tip;
  private Label label;
  final TreeTable view;
  
  private TooltipHandler(TreeTable treeTableView) {
    view = treeTableView;
    labelListener = new TipLabelListener(treeTableView, null);
  }

  /**
   * Timer callback; disposes whatever tip is open when it fires.
   */
  public void run() {
    if (tip == null) {
      return;
    }
    tip.dispose();
    tip = null;
  }

  public void handleEvent(Event event) {
    Shell shell = tip;
    switch(event.type) {
    case SWT.MouseHover:
      TreeItem item = view.getTree().getItem(new Point(event.x, event.y));
      if (item == null) {
        break;
      }
      int col = view.columnAt(event.x);
      if (col == -1) { // Not on a good column
        return;
      }

      // Ask the view if it has any text.
      TreeItem parent = item.getParentItem();
      String text = view.getModel().getToolTip(item.getData(),
          parent == null ? null : parent.getData(), col);
      if (text == null) { // no tool tip text for this cell
        return;
      }

      // Dispose any previous tool tip shell and create a new one.
      if (shell != null && !shell.isDisposed()) {
        shell.dispose();
      }
      Display display = view.getTree().getDisplay();
      shell = new Shell(view.getTree().getShell(), SWT.NO_FOCUS | SWT.TOOL | SWT.ON_TOP);

      // Create the tool tip label item.
      shell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
      FillLayout fillLayout = new FillLayout();
      fillLayout.marginWidth = 2;

      shell.setLayout(fillLayout);
      label = new Label(shell, SWT.NONE);
      label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
      label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

      // Set its properties.
      label.setData("_TREEITEM", item); //$NON-NLS-1$
      label.setText(text);
      label.addListener(SWT.MouseDown, labelListener);
      label.addListener(SWT.MouseExit, labelListener);

      // Place the tool tip shell.
      Rectangle cellBounds = item.getTextBounds(col);
      Point ctrlLoc = view.getTree().toDisplay(cellBounds.x, cellBounds.y);
      Point tipSize = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      
      // The tip is shifted left of the cell's text origin by one pixel, or three in column 0; for
      // example, text bounds at display x 100 give x 97 in column 0 and 99 elsewhere.
      int pad = col == 0 ? 2 : 0;
      ctrlLoc.x -= pad + 1;
      shell.setBounds(ctrlLoc.x, ctrlLoc.y, tipSize.x, tipSize.y);
      shell.setVisible(true);
      // Closes the tip after 4000 ms through run unless an event closes it first.
      display.timerExec(4000, this);
      tip = shell;
      break;
    case SWT.KeyDown:
    case SWT.MouseDown:
    case SWT.MouseMove:
    case SWT.Dispose:
      if (shell == null) {
        break;
      }
      // When tip still refers to a shell disposed elsewhere, as after a label click, the press is
      // forwarded to the view as a double click.
      if (event.type == SWT.MouseDown && shell.isDisposed()) {
        MouseEvent me = new MouseEvent(event);
        view.mouseDoubleClick(me);
      }
      shell.dispose();
      // Both references are cleared, so run finds nothing to dispose and the next hover starts
      // fresh.
      tip = null;
      label = null;
      break;
    }

  }

  public TooltipHandler(TreeTable treeTableView, TooltipHandler unused) {
    this(treeTableView);
  }
}
