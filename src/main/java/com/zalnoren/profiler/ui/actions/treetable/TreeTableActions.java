/*
 * Builds the shared set of tree table actions once per table and registers most of them as global
 * handlers on the view's action bars. Each call to fillMenu rebuilds the context menu from them.
 * Menu building reads the selection and the data behind the selected rows to decide which copy and
 * filter entries appear. isUnknownPlaceholder drops entries whose trace, class or frame text is
 * missing. The same action objects are reused across menus, so fillMenu ends by pushing each one's
 * computed enablement into its stored state.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.Token;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.model.Metadata;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.Converter;
import com.zalnoren.profiler.model.Descriptor;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.dump.heap.HeapNode;
import com.zalnoren.profiler.dump.heap.InstanceObject;
import com.zalnoren.profiler.cpu.sampling.MethodRecord;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.ui.treetable.TitleLabel;
import com.zalnoren.profiler.ui.treetable.ImageLabel;
import com.zalnoren.profiler.ui.table.NoDataRow;
import com.zalnoren.profiler.ui.treetable.PathLabel;
import com.zalnoren.profiler.ui.treetable.TypeLabel;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.HeapDumpView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Collects the commonly used tree table actions.
 */
public final class TreeTableActions {

  private final TreeTable view;

  /**
   * One sort action per sort level: one level for a single-column tree and two otherwise;
   * addColumnMenus fills that many sort submenus.
   */
  private final SortAscendingAction[] columnActions;
  private final ShowAllCommandAction showAllColumnsAction;
  private final RestoreDefaultsAction hideAllColumnsAction;
  private final CopyAllRowsAction copyAllRowsAction;
  private final CopySelectedRowsAction copySelectedRowsAction;
  private final CopyExpandedRowsAction copyExpandedRowsAction;
  private final CopyAllocationStackAction copyAllocationStackAction;
  private final CopyTraceStackAction copyTraceStackAction;
  private final CopyCellDataAction copyCellDataAction;
  private final ClearFiltersAction clearFiltersAction;
  private final CollapseAllAction collapseAllAction;
  private final FindAction filterTreeAction;
  private final FindNextAction filterMethodsAction;
  private final ShowSourceAction filterCpuItemAction;
  private final ShowSourceAction filterMemItemAction;
  private final ShowSourceAction filterClassAction;
  private final ShowSourceAction filterFrameAction;

  //-----------------------------------------------------------------------------------

  public TreeTableActions(TreeTable view, boolean extended, IActionBars actionBars) {
    this.view = view;

    if (view.getTree().getColumnCount() == 1) {
      columnActions = new SortAscendingAction[1];
    } else {
      columnActions = new SortAscendingAction[2];
    }
    for (int i = 0; i < columnActions.length; i++) {
      columnActions[i] = new SortAscendingAction(view, i);
    }
    showAllColumnsAction = new ShowAllCommandAction(view);
    hideAllColumnsAction = new RestoreDefaultsAction(view);
    copyAllRowsAction = new CopyAllRowsAction(view);
    copySelectedRowsAction = new CopySelectedRowsAction(view, extended);
    copyExpandedRowsAction = new CopyExpandedRowsAction(view, extended);
    copyAllocationStackAction = new CopyAllocationStackAction(view);
    copyTraceStackAction = new CopyTraceStackAction(view);
    copyCellDataAction = new CopyCellDataAction(view);
    clearFiltersAction = new ClearFiltersAction(view);
    collapseAllAction = new CollapseAllAction(view, extended);
    filterTreeAction = new FindAction(view, extended);
    filterMethodsAction = new FindNextAction(view, extended);
    // Each ShowSourceAction gets its own index from 0 to 3; addFilterMenus offers them for CPU
    // items, memory items, classes and frames respectively.
    filterCpuItemAction = new ShowSourceAction(view, 0);
    filterMemItemAction = new ShowSourceAction(view, 1);
    filterClassAction = new ShowSourceAction(view, 2);
    filterFrameAction = new ShowSourceAction(view, 3);
    // Ten actions are registered; clear-filters, copy-cell and the four show-source actions are
    // not registered here.
    registerAction(actionBars, copySelectedRowsAction);
    registerAction(actionBars, filterTreeAction);
    registerAction(actionBars, collapseAllAction);
    registerAction(actionBars, filterMethodsAction);
    registerAction(actionBars, showAllColumnsAction);
    registerAction(actionBars, hideAllColumnsAction);
    registerAction(actionBars, copyAllRowsAction);
    registerAction(actionBars, copyExpandedRowsAction);
    registerAction(actionBars, copyAllocationStackAction);
    registerAction(actionBars, copyTraceStackAction);
  }

  private static Class commandServiceClass; // cached ICommandService class, see registerAction

  /**
   * Installs an action as the global handler for its id on the given action bars; a null bars
   * argument does nothing. A FindBaseAction is also linked to the workbench command named by its
   * action definition id.
   */
  public static void registerAction(IActionBars bars, Action action) {
    if (bars == null) {
      return;
    }

    if (action instanceof FindBaseAction) {
      FindBaseAction findAction = (FindBaseAction) action;
      IWorkbench workbench = PlatformUI.getWorkbench();

      String actionDefId = action.getActionDefinitionId();
      // The ICommandService class is loaded by name once and cached in the static field; if the
      // class is missing, the error is rethrown as NoClassDefFoundError.
      if (commandServiceClass == null) {
        try {
          commandServiceClass = Class.forName("org.eclipse.ui.commands.ICommandService");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      ICommandService service = (ICommandService) workbench.getService(commandServiceClass);

      org.eclipse.core.commands.Command command = service.getCommand(actionDefId);
      findAction.setCommand(command);
    }

    bars.setGlobalActionHandler(action.getId(), action);
  }

  // =============================================================================

  public static boolean isUnknownPlaceholder(String text) {
    // True for an empty string or any of the four unknown-item message texts; text must not be
    // null, since length() is called first.
    return text.length() == 0 ||
           text.equals(NLSMessages.unknownClass) ||
           text.equals(NLSMessages.unknownFrame) ||
           text.equals(NLSMessages.unknownMethod) ||
           text.equals(NLSMessages.unknownTrace);
  }

  /**
   * Menu order: the column and sort submenus, the copy submenu, clear filters, collapse, find and
   * find next, then the selection-dependent filter entries.
   */
  public void fillMenu(IMenuManager menu, int selectedColumn) {
    addColumnMenus(menu);
    addCopyMenus(menu, selectedColumn);
    menu.add(clearFiltersAction);
    menu.add(collapseAllAction);
    menu.add(filterTreeAction);
    menu.add(filterMethodsAction);
    addFilterMenus(menu);
    // Runs last so the reused actions show enablement for the current selection and filter state.
    updateEnabledState();
  }

  private void addColumnMenus(IMenuManager menu) {
    MenuManager columnMenu = new MenuManager(NLSMessages.treeTableColumnsAction);
    // Both sort submenus are created, but only the first columnActions.length of them are filled
    // and added, so a one-column tree gets one sort submenu.
    MenuManager[] sortMenus = new MenuManager[2];
    sortMenus[0] = new MenuManager(NLSMessages.treeTableSortAction);
    sortMenus[1] = new MenuManager(NLSMessages.treeTableSort2Action);
    TreeColumn[] columns = view.getTree().getColumns();
    for (int column = 0; column < columns.length; column++) {
      TreeColumn treeColumn = columns[column];
      ToggleColumnAction action = new ToggleColumnAction(view, treeColumn);
      // A column counts as shown when its width is non-zero, so the check mark follows the width.
      action.setChecked(treeColumn.getWidth() != 0);
      // do not allow toggling the first column or columns hidden by the view
      action.setEnabled(column != 0 && !view.isColumnHidden(column));
      columnMenu.add(action);

      // Adds one SortColumnAction per sort level for this column. Example: three columns and two
      // levels give three entries in each sort submenu.
      for (int sort = 0; sort < columnActions.length; sort++) {
        SortColumnAction menuAction = new SortColumnAction(view, sort, column, treeColumn.getText());
        sortMenus[sort].add(menuAction);
      }
    }
    columnMenu.add(new Separator());
    columnMenu.add(showAllColumnsAction);
    columnMenu.add(hideAllColumnsAction);
    menu.add(columnMenu);

    for (int i = 0; i < columnActions.length; i++) {
      sortMenus[i].add(new Separator());
      columnActions[i].setChecked(view.getSortDirection(i) == SWT.UP);
      sortMenus[i].add(columnActions[i]);
      menu.add(sortMenus[i]);
    }
  }

  private void addCopyMenus(IMenuManager menu, int selectedColumn) {
    MenuManager copySubmenu = new MenuManager(NLSMessages.treeTableCopyAction);
    copySubmenu.add(copyAllRowsAction);
    copySubmenu.add(copySelectedRowsAction);
    copySubmenu.add(copyExpandedRowsAction);

    TreeItem[] items = view.getTree().getSelection();
    // The first selected row whose data is a HeapObject, Descriptor, Token or FrameInfo decides
    // which stack action is offered, and the loop stops there; rows of other types are passed
    // over.
    for (int i = 0; i < items.length; i++) {
      if (items[i].getData() instanceof HeapObject) {
        copySubmenu.add(copyAllocationStackAction);
        break;
      } else if (items[i].getData() instanceof Descriptor) {
        // Metadata is tested inside the Descriptor branch, so a Metadata row offers the trace
        // action only when its host text is not a placeholder; other Descriptors always offer it.
        if (items[i].getData() instanceof Metadata) {
          // do not put menu action if trace doesn't exist
          Metadata fd = (Metadata) items[i].getData();
          String trace = fd.getHost();
          if (!isUnknownPlaceholder(trace)) {
            copySubmenu.add(copyTraceStackAction);
          }
        } else {
          copySubmenu.add(copyTraceStackAction);
        }
        break;
      } else if (items[i].getData() instanceof Token) {
        // do not put menu action if trace doesn't exist
        if (items[i].getData() instanceof MethodRecord) {
          MethodRef frame = ((MethodRecord) items[i].getData()).method;
          if (frame == null || frame.name == null) {
            // A MethodStats row with no frame or method name has no trace to copy, so the trace
            // action is skipped.
            break;
          }
          // For a MethodRecord row, the method's subtitle is the text checked against the
          // placeholders.
          String trace = frame.getSubtitle();
          if (!isUnknownPlaceholder(trace)) {
            copySubmenu.add(copyTraceStackAction);
          }
        } else {
          copySubmenu.add(copyTraceStackAction);
        }
        break;
      } else if (items[i].getData() instanceof FrameInfo) {
        copySubmenu.add(copyTraceStackAction);
        break;
      }
    }

    // Cell copying needs exactly one selected row and a known column; a selectedColumn of -1 skips
    // it.
    if (items.length == 1 && selectedColumn != -1) {
      Object data = items[0].getData();
      if (!(data instanceof NoDataRow) &&
          !(data instanceof ImageLabel) &&
          !(data instanceof PathLabel) &&
          !(data instanceof TypeLabel) &&
          !(data instanceof TitleLabel)) {
        // do not show CopyCellDataAction menu action
        // for these placeholder elements
        copyCellDataAction.setCellColumn(selectedColumn);
        copySubmenu.add(copyCellDataAction);
      }
    }

    menu.add(copySubmenu);
  }

  private void addFilterMenus(IMenuManager menu) {
    TreeItem[] items = view.getTree().getSelection();
    // Filter entries are offered only for a single selected row; the parent data stays null for a
    // top-level row.
    if (items.length == 1) {
      Object data = items[0].getData();
      Object parent = null;
      TreeItem parentItem = items[0].getParentItem();
      if (parentItem != null) {
        parent = parentItem.getData();
      }

      if (data instanceof NamedItem) {
        // A NamedItem gets the CPU entry only when isActive is false and its path text is not a
        // placeholder.
        if (!((NamedItem) data).isActive()) {
          // do not put menu action if trace doesn't exist
          String trace = ((NamedItem) data).getPath();
          if (!isUnknownPlaceholder(trace)) {
            menu.add(filterCpuItemAction);
          }
        }
      }

      if (data instanceof Labels) {
        // do not put menu action if trace doesn't exist
        String trace = ((Labels) data).getSubtitle();
        if (!isUnknownPlaceholder(trace)) {
          menu.add(filterMemItemAction);
        }
      }

      // In inverse mode (a menu state of 1) the class entry is based on the parent row's data
      // instead of the selected row's.
      boolean showInverse = (HeapDumpView.loadMenuState() == 1);
      Object node = showInverse ? parent : data;

      // The class entry needs a Converter node that is a HeapNode or whose default value is itself
      // a Converter. Outside inverse mode an InstanceObject node is excluded. Example: in inverse
      // mode a top-level row has a null parent, so no class entry is added.
      boolean showFilterClass = node instanceof Converter;
      if (showFilterClass) {
        showFilterClass = (node == null) || (node instanceof HeapNode) ||
          (((Converter) node).getDefaultValue() instanceof Converter);
      }
      if (showFilterClass && node != null) {
        showFilterClass = showInverse || !(node instanceof InstanceObject);
        if (showFilterClass) {
          // do not put menu action if class name doesn't exist
          String clazz = ((Converter) node).getLabel();
          if (!isUnknownPlaceholder(clazz)) {
            menu.add(filterClassAction);
            // reversed is set each time the entry is added, so the shared action carries the mode
            // of the latest menu.
            filterClassAction.reversed = showInverse;
          }
        }
      }

      // A Metadata row offers the frame entry when its owner text is not a placeholder.
      if (data instanceof Metadata) {
        // do not put menu action if trace doesn't exist
        String trace = ((Metadata) data).getOwner();
        if (!isUnknownPlaceholder(trace)) {
          menu.add(filterFrameAction);
        }
      }
    }
  }

  /**
   * Copies each action's computed isEnabled result into its stored enabled state, so listeners for
   * enablement changes update. The allocation, trace, cell-copy and show-source actions are not
   * updated here.
   */
  private void updateEnabledState() {
    copyAllRowsAction.setEnabled(copyAllRowsAction.isEnabled());
    copySelectedRowsAction.setEnabled(copySelectedRowsAction.isEnabled());
    copyExpandedRowsAction.setEnabled(copyExpandedRowsAction.isEnabled());
    clearFiltersAction.setEnabled(clearFiltersAction.isEnabled());
    collapseAllAction.setEnabled(collapseAllAction.isEnabled());
    filterTreeAction.setEnabled(filterTreeAction.isEnabled());
    filterMethodsAction.setEnabled(filterMethodsAction.isEnabled());
  }
}
