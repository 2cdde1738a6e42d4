package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Content assistant provider for methods.
 */
public final class MethodProposalProvider implements IContentProposalProvider {
	private final MethodLabelProvider labelProvider = new MethodLabelProvider();
	private final Comparator comparator = new ProposalComparator();
	private final IProject project;
	private final TableItem item;
	private final int column;
	private final Text text;

	/**
	 * Creates new {@link MethodProposalProvider} instance.
	 * 
	 * @param project the current java project used for looking up the existing code elements
	 * @param text the editor, which text is used as fully qualified class name for looking for methods
	 */
	public MethodProposalProvider(final IProject project, final Text text) {
		this.project = project;
		this.item = null;
		this.column = 0;
		this.text = text;
	}

	/**
	 * Creates new {@link MethodProposalProvider} instance.
	 * 
	 * @param project the current java project used for looking up the existing classes
	 * @param item the modified table item
	 * @param column the column that holds the class name
	 */
	MethodProposalProvider(final IProject project, final TableItem item, final int column) {
		this.project = project;
		this.item = item;
		this.column = column;
		this.text = null;
	}

	/**
	 * <li>Finds and returns the sorted methods of the java type named by the class editor, filtered by the given
	 * prefix;</li>
	 * <li>If the contents are empty or "*", all methods are returned together with an "all methods" entry;</li>
	 * <li>If the java type could not be found or if any {@link JavaModelException} is caught while reading its methods,
	 * returns an empty list.</li>
	 */
	public IContentProposal[] getProposals(final String contents, final int position) {
		// The class name is read on each request, so proposals follow the current class cell or
		// editor text.
		String klass = text == null ? item.getText(column) : text.getText();
		IType type = TriggerValidator.findType(project, klass);
		List<MethodProposal> proposals = collectProposals(contents, type);
		IContentProposal[] result = (IContentProposal[]) proposals.toArray(new IContentProposal[proposals.size()]);
		Arrays.sort(result, comparator);
		return result;
	}

	private List<MethodProposal> collectProposals(final String contents, final IType type) {
		ArrayList<MethodProposal> result = new ArrayList<MethodProposal>();
		// An unknown class or a failure listing methods yields no proposals rather than an error.
		if (type == null) {
			return result;
		}

		IMethod[] methods;
		try {
			methods = type.getMethods();
		} catch (JavaModelException e) {
			return result;
		}

		boolean onlyAllMethods;
		// Empty or "*" contents list every method with the "all methods" entry; anything else is a
		// prefix match on the signature, and case counts.
		if (contents.length() == 0 || contents.equals("*")) { //$NON-NLS-1$
			onlyAllMethods = true;
		} else {
			onlyAllMethods = false;
		}

		if (onlyAllMethods) {
			addProposal(result, NLSMessages.triggersTabBrowseAllMethods, null);
		}

		for (int i = 0; i < methods.length; i++) {
			IMethod method = methods[i];
			try {
				String signature = TriggerValidator.methodSignature(type, method);
				if (onlyAllMethods || signature.startsWith(contents)) {
					Image image = labelProvider.getImage(method);
					addProposal(result, signature, image);
				}
			} catch (JavaModelException e) {
				// A method whose signature can't be computed is left out; the rest still appear.
				continue;
			}
		}

		return result;
	}

	private static void addProposal(final List<MethodProposal> result, final String content, final Image image) {
		// The label doubles as the inserted content, so choosing "all methods" inserts its label
		// text, which CellModifyListener turns into "*".
		result.add(new MethodProposal(content, content, image));
	}
}
