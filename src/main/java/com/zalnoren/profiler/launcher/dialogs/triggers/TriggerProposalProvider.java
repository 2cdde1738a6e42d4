/*
 * Supplies content-assist proposals made of method signatures for a trigger's method field. On
 * each request the class is looked up again, from either a text field or a table cell, and its
 * methods are matched by prefix against the typed contents; the results are then sorted by label,
 * ignoring case. An empty entry or "*" lists every method plus an all-methods proposal, and a
 * class that cannot be resolved gives no proposals.
 */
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

public final class TriggerProposalProvider implements IContentProposalProvider {

    private final IProject project;
    private final TableItem item;
    private final int column;
    private final Text text;
    private final ProposalLabelProvider renderer = new ProposalLabelProvider();
    private final Comparator comparator = new ProposalComparator();

    public TriggerProposalProvider(final IProject project, final Text text) {
        this.project = project;
        item = null;
        column = 0;
        this.text = text;
    }

    TriggerProposalProvider(final IProject project, final TableItem item, final int column) {
        this.project = project;
        this.item = item;
        this.column = column;
        text = null;
    }

    @Override
	public IContentProposal[] getProposals(final String contents, final int position) {
        // The class name is read when proposals are requested, so the list follows later edits to
        // the class cell or field. The cursor position is ignored, and the whole contents act as
        // the filter.
        List list = collectProposals(contents, TypeUtils.findType(project, text == null ? item.getText(column) : text.getText()));
        IContentProposal[] proposals = (IContentProposal[]) list.toArray(new IContentProposal[list.size()]);
        // The all-methods proposal is sorted along with the signatures, so it is not necessarily
        // first.
        Arrays.sort(proposals, comparator);

        return proposals;
    }

    /**
     * For example, with the filter "get" only signatures starting with "get" are kept,
     * case-sensitively, and the all-methods proposal is left out. The filter must not be null.
     */
    private List collectProposals(final String filter, final IType type) {
        List list = new ArrayList();

        if (type == null) {
            return list;
        }

        try {
            // If listing the methods fails, the exception is swallowed and the list is returned
            // while it is still empty.
            IMethod[] methods = type.getMethods();
            // Both an empty filter and "*" mean show everything.
            boolean nonFiltered = filter.length() == 0 || filter.equals("*"); //$NON-NLS-1$

            if (nonFiltered) {
                addProposal(list, NLSMessages.triggersTabBrowseAllMethods, null);
            }

            for (int i = 0; i < methods.length; i++) {
                IMethod method = methods[i];

                try {
                    // if the method signature isn't valid, we don't want it to
                    // prevent us from showing other valid values
                    String signature = TypeUtils.methodSignature(type, method);

                    if (nonFiltered || signature.startsWith(filter)) {
                        addProposal(list, signature, renderer.getImage(method));
                    }
                } catch (JavaModelException jme) {
                }
            }
        } catch (JavaModelException e) {
        }

        return list;
    }

    private static void addProposal(final List list, final String signature, final Image image) {
        list.add(new ProposalItem(signature, signature, image));
    }
}
