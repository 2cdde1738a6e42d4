/*
 * Lets the user pick a method of a class and returns its signature, or "*" when the leading
 * all-methods entry is chosen. The class name is either a fixed string given at construction or,
 * with the package-private constructor, read from a table cell each time browse runs, so it
 * follows later edits to that cell. The text passed to browse only pre-fills the list filter.
 * Model errors are logged and yield null.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public final class MethodBrowseHandler implements BrowseHandler {

    private final IProject project;
    private final TableItem item;
    private final int column;
    /**
     * Fixed class name; when null, the class is read from the item's column instead, so the item
     * must then be non-null.
     */
    private final String filter;

    public MethodBrowseHandler(final IProject project, final String className) {
        this.project = project;
        item = null;
        column = 0;
        filter = className;
    }

    MethodBrowseHandler(final IProject project, final TableItem item, final int column) {
        this.project = project;
        this.item = item;
        this.column = column;
        filter = null;
    }

    @Override
	public String browse(final Widget owner, final String filter) {
        // An unresolved class means no dialog and a null result.
        IType type = TypeUtils.findType(project, this.filter == null ? item.getText(column) : this.filter);

        if (type == null) {
            return null;
        }

        try {
            IMethod[] methods = type.getMethods();
            // The list is one longer than the method array because index 0 holds the all-methods
            // label; for a class with 3 methods the dialog shows 4 entries.
            Object[] elements = new Object[methods.length + 1];
            System.arraycopy(methods, 0, elements, 1, methods.length);
            elements[0] = NLSMessages.triggersTabBrowseAllMethods;
            ElementListSelectionDialog dialog = new ElementListSelectionDialog(owner.getDisplay().getActiveShell(),
                    new ProposalLabelProvider());
            dialog.setElements(elements);
            dialog.setFilter(filter);
            dialog.setTitle(NLSMessages.messageTitle);
            dialog.setMessage(NLSMessages.triggersTabBrowseMethodMsg);
            dialog.open();

            Object[] res = dialog.getResult();

            if (res != null && res.length > 0) {
                Object o = res[0];
                // A non-method choice can only be the label at index 0, which maps to the wildcard
                // "*", the same method value a new trigger row starts with.
                return o instanceof IMethod ? TypeUtils.methodSignature(type, (IMethod) o) : "*";  //$NON-NLS-1$
            }
        } catch (JavaModelException e) {
            ProfilerUtils.error("BrowseHandlerMethod.browse", null, e); //$NON-NLS-1$
        }

        return null;
    }
}
