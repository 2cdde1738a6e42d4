/*
 * Context menu action that looks up a class reference in the class view. run passes the view's
 * identifier, the stored ClassRef, the source tree table and the failure message to
 * FindHelper.find.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.classinfo.ClassRef;
import com.zalnoren.profiler.ui.table.TreeTable;
import com.zalnoren.profiler.ui.views.ClassView;

import org.eclipse.jface.action.Action;

public final class FindInClassesAction extends Action {

    private final TreeTable filterPanel;
    private final ClassRef classInfo;

    public FindInClassesAction(TreeTable filterPanel, ClassRef classInfo) {
        super(NLSMessages.treeTableFindInClassesAction);
        setImageDescriptor(UIImage.getImageDescriptor("icons/eview16/class_view.gif"));
        this.filterPanel = filterPanel;
        this.classInfo = classInfo;
    }

    /**
     * The class reference and table are fixed at construction, so each run repeats the same
     * search.
     */
    public void run() {
        FindHelper.find(ClassView.className, classInfo, filterPanel,
                NLSMessages.treeTableFindFailed);
    }

}
