package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Browse handler for methods.
 */
public final class MethodBrowseHandler implements BrowseHandler {
	private final IProject project;
	private final TableItem item;
	private final int column;
	private final String defaultValue;

	/**
	 * Creates new {@link MethodBrowseHandler} instance.
	 * 
	 * @param project the current java project used for looking up the existing code elements
	 * @param className fully qualified class name which methods should be shown
	 */
	public MethodBrowseHandler(final IProject project, final String className) {
		this.project = project;
		this.item = null;
		this.column = 0;
		this.defaultValue = className;
	}

	/**
	 * Creates new {@link MethodBrowseHandler} instance that takes the class name from a table cell.
	 * 
	 * @param project the current java project used for looking up the existing code elements
	 * @param item the modified table item
	 * @param column the column that holds the class name
	 */
	MethodBrowseHandler(final IProject project, final TableItem item, final int column) {
		this.project = project;
		this.item = item;
		this.column = column;
		this.defaultValue = null;
	}

	/**
	 * <li>Creates and opens a dialog for choosing associated java method in the given java type;</li>
	 * <li>Prepares a relevant text value for the selected method and return it.</li>
	 * If any {@link JavaModelException} is caught during the operation, logs it into {@link ProfilerLog} and returns
	 * <code>null</code>
	 */
	public String browse(final Widget parent, final String filter) {
		// The class name comes from the fixed value if one was given; otherwise it is read from
		// the table cell at browse time, so it reflects the latest edits.
		String klass = defaultValue == null ? item.getText(column) : defaultValue;
		IType type = TriggerValidator.findType(project, klass);
		// An unknown or unresolvable class opens no dialog.
		if (type == null) {
			return null;
		}

		try {
			IMethod[] methods = type.getMethods();
			// Slot 0 holds the "all methods" label and the type's methods follow, shifted by one.
			Object[] proposals = new Object[methods.length + 1];
			System.arraycopy(methods, 0, proposals, 1, methods.length);
			proposals[0] = NLSMessages.triggersTabBrowseAllMethods;

			Shell shell = parent.getDisplay().getActiveShell();
			ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, new MethodLabelProvider());
			dialog.setElements(proposals);
			dialog.setFilter(filter);
			dialog.setTitle(NLSMessages.messageTitle);
			dialog.setMessage(NLSMessages.triggersTabBrowseMethodMsg);
			dialog.open();

			Object[] result = dialog.getResult();
			if (result != null && result.length > 0) {
				Object object = result[0];
				// Any choice that is not a method, here only the "all methods" label, maps to the
				// wildcard "*".
				if (!(object instanceof IMethod)) {
					return "*"; //$NON-NLS-1$
				}

				return TriggerValidator.methodSignature(type, (IMethod) object);
			}
		} catch (JavaModelException e) {
			ProfilerLog.error("BrowseHandlerMethod.browse", null, e); //$NON-NLS-1$
		}

		return null;
	}
}
