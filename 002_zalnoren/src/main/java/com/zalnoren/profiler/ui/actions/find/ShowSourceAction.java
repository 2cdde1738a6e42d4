package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Opens the source of whatever is selected in a tree table. The kind chosen at construction sets
 * both the label and the icon. run pairs the selected item's data with its parent's data and hands
 * both to ShowSourceUtils.showSource. The reversed flag swaps which of the two is shown and which
 * owns the breakpoint.
 */
final class ShowSourceAction extends Action {
    private final TreeTableView treeTable;
    private final int sourceKind;
    /**
     * Not final and visible within the package, so it can be changed after construction; true
     * swaps the roles of the item and its parent in run.
     */
    boolean reversed;

    ShowSourceAction(final TreeTableView treeTable, final int sourceKind) {
        super();
        final String text;
        final String iconPath;
        // Only kinds 0 to 3 are accepted (class, method, field, line); any other value throws
        // before a field is set.
        switch (sourceKind) {
            case 0:
                text = NLSMessages.treeTableShowSourceClassAction;
                iconPath = "icons/obj16/class_obj.gif"; //$NON-NLS-1$
                break;
            case 1:
                text = NLSMessages.treeTableShowSourceMethodAction;
                iconPath = "icons/obj16/method_obj.gif"; //$NON-NLS-1$
                break;
            case 2:
                text = NLSMessages.treeTableShowSourceFieldAction;
                iconPath = "icons/obj16/field.gif"; //$NON-NLS-1$
                break;
            case 3:
                text = NLSMessages.treeTableShowSourceLineAction;
                iconPath = "icons/etool16/goto.gif"; //$NON-NLS-1$
                break;
            default:
                throw new IllegalArgumentException("Unknown show source type: " + sourceKind); //$NON-NLS-1$
        }

        setText(text);
        setImageDescriptor(UIImage.getImageDescriptor(iconPath));

        this.treeTable = treeTable;
        this.sourceKind = sourceKind;
    }

    public void run() {
        final TreeItem[] selection = treeTable.getTree().getSelection();
        // Nothing happens with zero or several selected items.
        if (selection.length != 1) {
            return;
        }
        final TreeItem treeItem = selection[0];

        final Object data = treeItem.getData();
        Object parent = null;
        final TreeItem parentItem = treeItem.getParentItem();
        // For a top-level item there is no parent item, so parent stays null.
        if (parentItem != null) {
            parent = parentItem.getData();
        }

        final Object what;
        final Object breakpointOwner;
        // If not reversed, the item's data is shown and the parent's data owns the breakpoint; if
        // reversed, the parent's data is shown, and for a top-level item this passes null as what.
        if (!this.reversed) {
            what = data;
            breakpointOwner = parent;
        } else {
            what = parent;
            breakpointOwner = data;
        }

        ShowSourceUtils.showSource(sourceKind, what, breakpointOwner);
    }

}
