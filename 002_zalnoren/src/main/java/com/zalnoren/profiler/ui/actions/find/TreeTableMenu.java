/*
 * Builds the context menu of one tree-table view and registers its actions with the view's action
 * bars. The constructor creates each action once, including one SortModeAction per sort level (one
 * level for a single-column tree, otherwise two), and installs ten of them as global handlers.
 * fillMenu then fills a given menu manager from the current columns and selection, building the
 * Columns, Sort and Copy submenus and the show-source entries anew, and finally pushes fresh
 * enabled states into the reusable actions. The static commandServiceClass caches the
 * command-service class lookup for all instances.
 */
package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.Converter;
import com.zalnoren.profiler.model.Descriptor;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.Metadata;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.model.Token;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.cpu.sampling.MethodRecord;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.dump.heap.HeapNode;
import com.zalnoren.profiler.dump.heap.InstanceObject;
import com.zalnoren.profiler.ui.treetable.EmptyPlaceholder;
import com.zalnoren.profiler.ui.treetable.ImageLabel;
import com.zalnoren.profiler.ui.treetable.PathLabel;
import com.zalnoren.profiler.ui.treetable.TitleLabel;
import com.zalnoren.profiler.ui.treetable.TreeTableView;
import com.zalnoren.profiler.ui.treetable.TypeLabel;
import com.zalnoren.profiler.ui.views.HeapDumpView;

import org.eclipse.core.commands.Command;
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
 * Represents context menu for tree-table views.
 * Distributes actions between command-dependent and individual actions.
 */
public final class TreeTableMenu {
	private final TreeTableView table;
	//Context menu actions
	final private SortModeAction[] columnActions;
	final private ShowAllCommandAction showAllAction;
	final private RestoreDefaultsAction restoreDefaultsAction;

	final private CopyAllRowsAction copyAllAction;
	final private CopySelectedRowsAction copySelectedAction;
	final private CopyExpandedRowsAction copyExpandedAction;
	final private CopyAllocationStackAction copyAllocationAction;
	final private CopyNameAction copyNameAction;
	final private CopyCellAction copyCellAction;

	final private ClearFiltersAction clearFiltersAction;
	final private CollapseAllAction collapseAllAction;
	final private ShowHierarchyAction showHierarchyAction;
	final private FindNextAction findNextAction;

	final private ShowSourceAction showSourceAction0;
	final private ShowSourceAction showSourceAction1;
	final private ShowSourceAction showSourceAction2;
	final private ShowSourceAction showSourceAction3;

	public TreeTableMenu(TreeTableView view, boolean singleFocus, IActionBars actionBars) {
		table = view;
		// One column gives one sort level; any other column count gives two, matching the two Sort
		// submenus built in addColumnMenus.
		if (view.getTree().getColumnCount() == 1) {
			columnActions = new SortModeAction[1];
		} else {
			columnActions = new SortModeAction[2];
		}
		for (int i = 0; i < columnActions.length; i++) {
			columnActions[i] = new SortModeAction(view, i);
		}
		showAllAction = new ShowAllCommandAction(view);
		restoreDefaultsAction = new RestoreDefaultsAction(view);
		copyAllAction = new CopyAllRowsAction(view);
		copySelectedAction = new CopySelectedRowsAction(view, singleFocus);
		copyExpandedAction = new CopyExpandedRowsAction(view, singleFocus);
		copyAllocationAction = new CopyAllocationStackAction(view);
		copyNameAction = new CopyNameAction(view);
		copyCellAction = new CopyCellAction(view);
		clearFiltersAction = new ClearFiltersAction(view);
		collapseAllAction = new CollapseAllAction(view, singleFocus);
		showHierarchyAction = new ShowHierarchyAction(view, singleFocus);
		findNextAction = new FindNextAction(view, singleFocus);
		// Each ShowSourceAction gets an index 0 to 3; addFilterMenu adds index 0 for an inactive
		// NamedItem, 1 for Labels, 2 for a Converter target and 3 for Metadata.
		showSourceAction0 = new ShowSourceAction(view, 0);
		showSourceAction1 = new ShowSourceAction(view, 1);
		showSourceAction2 = new ShowSourceAction(view, 2);
		showSourceAction3 = new ShowSourceAction(view, 3);
		// Only these ten actions become global handlers; copyCellAction, clearFiltersAction, the
		// sort-mode actions and the show-source actions are reachable through the context menu
		// alone.
		addGlobalAction(actionBars, copySelectedAction);
		addGlobalAction(actionBars, showHierarchyAction);
		addGlobalAction(actionBars, collapseAllAction);
		addGlobalAction(actionBars, findNextAction);
		addGlobalAction(actionBars, showAllAction);
		addGlobalAction(actionBars, restoreDefaultsAction);
		addGlobalAction(actionBars, copyAllAction);
		addGlobalAction(actionBars, copyExpandedAction);
		addGlobalAction(actionBars, copyAllocationAction);
		addGlobalAction(actionBars, copyNameAction);
	}

	/**
	 * Adds the given menu action as global action.
	 * @param actionBars the action bars to add global action to.
	 * @param action the given action to add.
	 */
	public static void addGlobalAction(IActionBars actionBars, Action action) {
		// With null action bars nothing is registered, and the action works only from the context
		// menu.
		if (actionBars == null) {
			return;
		}
		// Actions derived from TreeTableAction are also bound to the workbench Command whose id
		// equals their getActionDefinitionId, found through ICommandService.
		if (action instanceof TreeTableAction) {
			TreeTableAction ttaction = (TreeTableAction)action;
			IWorkbench workbench = PlatformUI.getWorkbench();
			// The ICommandService Class object is looked up by name once and kept in the static
			// commandServiceClass; if the lookup fails, a NoClassDefFoundError is thrown.
			Class class3 = commandServiceClass;
			if (class3 == null) {
				try {
					class3 = Class.forName("org.eclipse.ui.commands.ICommandService");
				} catch (ClassNotFoundException classnotfoundexception) {
					throw new NoClassDefFoundError(classnotfoundexception.getMessage());
				}
				commandServiceClass = class3;
			}
			ICommandService commandService = (ICommandService)workbench.getService(class3);
			Command command = commandService.getCommand(action.getActionDefinitionId());
			ttaction.setCommand(command);
		}
		// Every action, bound to a command or not, is installed under its getId(); a second action
		// with the same id in these action bars would replace the first.
		actionBars.setGlobalActionHandler(action.getId(), action);
	}

	/**
	 * Checks if the given name item is unknown, 
	 * i.e. item has no name (is empty or has generated unknown name).
	 * @param name the name to check.
	 * @return true if the name is empty or unknown, false otherwise.
	 */
	public static boolean isUnknownName(String name) {
		// A name counts as unknown when it is empty or equals any of the four localized
		// placeholder labels; a null name throws NullPointerException on length().
		return name.length() == 0 ||
				name.equals(NLSMessages.unknownClass) ||
				name.equals(NLSMessages.unknownFrame) ||
				name.equals(NLSMessages.unknownMethod) ||
				name.equals(NLSMessages.unknownTrace);
	}

	/**
	 * Fills menu items.
	 */
	public void fillMenu(IMenuManager menuManager, int dataColumn) {
		// The call order fixes the menu layout: Columns and Sort submenus, the Copy submenu, four
		// plain actions, then the show-source entries, with enabled states refreshed only after
		// everything is added.
		addColumnMenus(menuManager);
		addCopyMenu(menuManager, dataColumn);
		menuManager.add(clearFiltersAction);
		menuManager.add(collapseAllAction);
		menuManager.add(showHierarchyAction);
		menuManager.add(findNextAction);
		addFilterMenu(menuManager);
		updateEnabledStates();
	}

	private void addColumnMenus(IMenuManager menuManager) {
		MenuManager columnsMenu = new MenuManager(NLSMessages.treeTableColumnsAction);
		MenuManager[] sortMenus = new MenuManager[2];
		sortMenus[0] = new MenuManager(NLSMessages.treeTableSortAction);
		sortMenus[1] = new MenuManager(NLSMessages.treeTableSort2Action);
		// display menu items for show/hide and sorting of columns
		TreeColumn[] columns = table.getTree().getColumns();
		for (int i=0; i<columns.length; i++) {
			TreeColumn column = columns[i];
			ColumnVisibilityAction colAction = new ColumnVisibilityAction(table, column);
			// A column counts as visible when its width is non-zero, so a hidden column is one
			// with width 0.
			colAction.setChecked(column.getWidth() != 0);
			// Column 0 can never be hidden, nor can any column the view reports as locked.
			colAction.setEnabled((i != 0) && !table.isColumnLocked(i));
			columnsMenu.add(colAction);
			// Every column gets one SortColumnAction per sort level; for example, three columns
			// and two levels give three entries in each of the two Sort submenus.
			for (int k = 0; k < columnActions.length; k++) {
				SortColumnAction sortAction = new SortColumnAction(table, k, i, column.getText());
				sortMenus[k].add(sortAction);
			}
		}
		columnsMenu.add(new Separator());
		columnsMenu.add(showAllAction);
		columnsMenu.add(restoreDefaultsAction);
		menuManager.add(columnsMenu);
		// Only the first columnActions.length Sort submenus are added, so a single-column tree
		// shows just the first one.
		for (int i = 0; i < columnActions.length; i++) {
			sortMenus[i].add(new Separator());
			// The sort-mode action is checked when the view's flag for this sort level equals
			// SWT.UP.
			columnActions[i].setChecked(table.getColumnFlags(i) == SWT.UP);
			sortMenus[i].add(columnActions[i]);
			menuManager.add(sortMenus[i]);
		}
	}

	private void addCopyMenu(IMenuManager menuManager, int dataColumn) {
		MenuManager copyMenu = new MenuManager(NLSMessages.treeTableCopyAction);
		copyMenu.add(copyAllAction);
		copyMenu.add(copySelectedAction);
		copyMenu.add(copyExpandedAction);
		// The loop stops at the first selected item of a recognized type, and that item alone
		// decides whether copy-allocation or copy-name is offered; items of other types are passed
		// over.
		TreeItem[] items = table.getTree().getSelection();
		for (int i=0; i<items.length; i++) {
			if (items[i].getData() instanceof HeapObject) {
				copyMenu.add(copyAllocationAction);
				break;
			}
			if (items[i].getData() instanceof Descriptor) {
				// A Descriptor gets copy-name unless it is a Metadata whose host name is unknown.
				if (!(items[i].getData() instanceof Metadata) || 
						!isUnknownName(((Metadata)items[i].getData()).getHost())) {
					copyMenu.add(copyNameAction);
				}
				break;
			}
			if (items[i].getData() instanceof Token) {
				if (items[i].getData() instanceof MethodRecord) {
					MethodRef method = ((MethodRecord)items[i].getData()).method;
					// A MethodRecord without a method or method name makes addCopyMenu return at
					// once, so neither copy-cell nor the Copy submenu itself is added to the menu.
					if (method == null || method.name == null) {
						return;
					}
					if (!isUnknownName(method.getSubtitle())) {
						copyMenu.add(copyNameAction);
					}
				} else {
					copyMenu.add(copyNameAction);
				}
				break;
			}
			if (items[i].getData() instanceof FrameInfo) {
				copyMenu.add(copyNameAction);
				break;
			}
		}
		// Copy-cell is offered only for exactly one selected row, only when the caller passes a
		// real column rather than -1, and only when the row is not a placeholder or one of the
		// label row types.
		if (items.length == 1 && dataColumn != -1) {
			Object elem = items[0].getData();
			if (!((elem instanceof EmptyPlaceholder ) || (elem instanceof ImageLabel) ||
					(elem instanceof PathLabel) || (elem instanceof TypeLabel) || 
					(elem instanceof TitleLabel))) {
				// The column is stored on the shared copyCellAction before it is added, because
				// run reads it later.
				copyCellAction.setCopyColumn(dataColumn);
				copyMenu.add(copyCellAction);
			}
		}
		menuManager.add(copyMenu);
	}

	private void addFilterMenu(IMenuManager menuManager) {
		TreeItem[] items = table.getTree().getSelection();
		// The show-source entries need exactly one selected row; with none or several, the method
		// adds nothing.
		if (items.length != 1) {
			return;
		}
		Object firstObj = items[0].getData();
		Object secondObj = null;
		// The parent row's data serves as the target in the retainers case; a top-level row has no
		// parent and leaves it null.
		TreeItem parent = items[0].getParentItem();
		if (parent != null) {
			secondObj = parent.getData();
		}
		if (firstObj instanceof NamedItem && !((NamedItem)firstObj).isActive() && 
				!isUnknownName(((NamedItem)firstObj).getPath())) {
			menuManager.add(showSourceAction0);
		}
		if (firstObj instanceof Labels && !isUnknownName(((Labels)firstObj).getSubtitle())) {
			menuManager.add(showSourceAction1);
		}
		// When HeapDumpView.getMode() returns 1, the parent's data becomes the target and
		// showSourceAction2 is marked reversed.
		boolean setRetainersFilter = HeapDumpView.getMode() == 1;
		Object targetObj = setRetainersFilter ? secondObj : firstObj;
		boolean enableAction = targetObj instanceof Converter;
		// A Converter target qualifies only if it is a HeapNode or its default value is itself a
		// Converter.
		if (enableAction && targetObj != null && 
				!(targetObj instanceof HeapNode) && !(((Converter)targetObj).getDefaultValue() instanceof Converter)) {
			enableAction = false;
		}
		// Outside the retainers mode an InstanceObject target is excluded, and in both modes the
		// target's label must be known.
		if (enableAction && targetObj != null && (setRetainersFilter || !(targetObj instanceof InstanceObject)) &&
				!isUnknownName(((Converter)targetObj).getLabel())) {
			menuManager.add(showSourceAction2);
			// reversed is reassigned on each addition, so the shared action carries the mode of
			// the latest menu fill.
			showSourceAction2.reversed = setRetainersFilter;
		}
		if (firstObj instanceof Metadata && !isUnknownName(((Metadata)firstObj).getOwner())) {
			menuManager.add(showSourceAction3);
		}
	}

	private void updateEnabledStates() {
		// Each action's computed isEnabled is pushed into setEnabled, so the menu items show the
		// state for the current selection and focus.
		copyAllAction.setEnabled(copyAllAction.isEnabled());
		copySelectedAction.setEnabled(copySelectedAction.isEnabled());
		copyExpandedAction.setEnabled(copyExpandedAction.isEnabled());
		clearFiltersAction.setEnabled(clearFiltersAction.isEnabled());
		collapseAllAction.setEnabled(collapseAllAction.isEnabled());
		showHierarchyAction.setEnabled(showHierarchyAction.isEnabled());
		findNextAction.setEnabled(findNextAction.isEnabled());
	}

	/**
	 * Shared by all instances and filled lazily by addGlobalAction on its first command lookup.
	 */
	static Class commandServiceClass;
}
