package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Browse handler for classes.
 */
public final class TypeBrowseHandler implements BrowseHandler {
	private final IProject project;

	/**
	 * Creates new {@link TypeBrowseHandler} instance.
	 * 
	 * @param project the current java project used for looking up the existing code elements
	 */
	public TypeBrowseHandler(final IProject project) {
		this.project = project;
	}

	/**
	 * <li>Creates and opens a JDT dialog for choosing associated java type;</li>
	 * <li>Prepares a relevant text value for the selected type and return it.</li>
	 * If any {@link JavaModelException} is caught during the operation, logs it into {@link ProfilerLog} and returns
	 * <code>null</code>
	 */
	public String browse(final Widget parent, final String filter) {
		IJavaSearchScope scope = TriggerValidator.getSearchScope(project);
		// Without a search scope, such as when no project is set, no dialog opens and null is
		// returned.
		if (scope == null) {
			return null;
		}

		// JDT's type dialog filter uses dots, so nested-class "$" separators are turned into dots;
		// the chosen type is returned with "$" again, e.g. "a.B$C" filters as "a.B.C".
		String klass = filter.trim().replace('$', '.');
		try {
			Shell shell = parent.getDisplay().getActiveShell();
			SelectionDialog dialog = JavaUI.createTypeDialog(shell, null, scope, IJavaElementSearchConstants.CONSIDER_CLASSES,
					false, klass);
			dialog.setMessage(NLSMessages.triggersTabBrowseClassMsg);
			dialog.setTitle(NLSMessages.messageTitle);
			dialog.open();

			Object[] result = dialog.getResult();
			// A null or empty result, as on cancel, ends up returning null, which the caller sees
			// as no choice.
			if (result != null && result.length > 0) {
				IType type = (IType) result[0];
				return type.getFullyQualifiedName('$');
			}
		} catch (JavaModelException e) {
			ProfilerUtils.error("BrowseHandlerClass.browse", null, e); //$NON-NLS-1$
		}

		return null;
	}
}
