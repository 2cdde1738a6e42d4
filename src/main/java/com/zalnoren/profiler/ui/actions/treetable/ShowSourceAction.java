/*
 * Menu action for a tree table that opens source for the single selected row by passing the row's
 * data and its parent row's data to ShowSourceUtils.showSource. The constructor takes label and
 * icon from the source type 0 to 3, so the type reaching showSource has already been checked. The
 * reversed flag swaps the two objects before the call; on a top-level row the parent object is
 * null.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TreeItem;

final class ShowSourceAction extends Action
{
    private final int sourceType;
    private final TreeTable viewer;

    /**
     * When true, run passes the parent row's data first and the selected row's data second; the
     * constructor never sets it.
     */
    boolean reversed;

    /**
     * Any type outside 0 to 3 throws before any field is assigned, so an action with an unknown
     * type is never built.
     */
    ShowSourceAction(TreeTable viewer, int type)
    {
        super();

        String text = null;
        String image = null;
        switch (type) {
        case 0: // class
            text = NLSMessages.treeTableShowSourceClassAction;
            image = "icons/obj16/class_obj.gif";
            break;
        case 1: // method
            text = NLSMessages.treeTableShowSourceMethodAction;
            image = "icons/obj16/method_obj.gif";
            break;
        case 2: // field
            text = NLSMessages.treeTableShowSourceFieldAction;
            image = "icons/obj16/field.gif";
            break;
        case 3: // line
            text = NLSMessages.treeTableShowSourceLineAction;
            image = "icons/etool16/goto.gif";
            break;
        default:
            throw new IllegalArgumentException("Unknown show source type: " + type);
        }

        setText(text);
        setImageDescriptor(UIImage.getImageDescriptor(image));

        this.viewer = viewer;
        this.sourceType = type;
    }

    public void run()
    {
        TreeItem[] selection = viewer.getTree().getSelection();
        // An empty or multiple selection does nothing, because only one row and its parent can be
        // mapped to source.
        if (selection.length != 1) {
            return;
        }

        TreeItem item = selection[0];
        Object element1 = item.getData();
        Object element2 = null;
        TreeItem parentItem = item.getParentItem();
        if (parentItem != null) {
            element2 = parentItem.getData();
        }

        if (reversed) {
            Object swap = element1;
            element1 = element2;
            element2 = swap;
        }

        // The first argument must be the item class that matches sourceType, because showSource
        // casts it by type.
        ShowSourceUtils.showSource(sourceType, element1, element2);
    }
}
