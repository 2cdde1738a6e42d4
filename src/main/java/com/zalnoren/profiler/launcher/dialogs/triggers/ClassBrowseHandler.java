/*
 * Lets the user pick a Java type from the project's search scope and returns its fully qualified
 * name, with '$' before nested type names. The typed text becomes the dialog's initial filter, and
 * a model error is logged and yields null.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.SelectionDialog;

public final class ClassBrowseHandler implements BrowseHandler {

    private final IProject project;

    public ClassBrowseHandler(final IProject project) {
        this.project = project;
    }

    @Override
	public String browse(final Widget owner, final String filter) {
        IJavaSearchScope scope = TypeUtils.searchScope(project);

        // Without a search scope the dialog is never opened.
        if (scope == null) {
            return null;
        }

        // The filter must not be null; a typed binary name such as "a.Outer$Inner" becomes
        // "a.Outer.Inner" before it reaches the dialog.
        String f = filter.trim().replace('$', '.');

        try {
            SelectionDialog dialog = JavaUI.createTypeDialog(owner.getDisplay().getActiveShell(), null, scope,
                    2, false, f);
            dialog.setMessage(NLSMessages.triggersTabBrowseClassMsg);
            dialog.setTitle(NLSMessages.messageTitle);
            dialog.open();

            Object[] res = dialog.getResult();

            if (res != null && res.length > 0) {
                // Only the first selected type is used, and it is written back in the same '$'
                // form that the filter conversion above accepts.
                return ((IType) res[0]).getFullyQualifiedName('$');
            }
        } catch (JavaModelException e) {
            ProfilerUtils.error("BrowseHandlerClass.browse", null, e); //$NON-NLS-1$
        }

        return null;
    }
}
