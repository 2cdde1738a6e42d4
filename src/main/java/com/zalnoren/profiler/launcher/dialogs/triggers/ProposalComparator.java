/*
 * Orders content proposals alphabetically by label, ignoring case; both arguments must be
 * IContentProposal instances.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import java.util.Comparator;

import org.eclipse.jface.fieldassist.IContentProposal;

final class ProposalComparator implements Comparator {

    @Override
	public int compare(final Object o1, final Object o2) {
        return ((IContentProposal) o1).getLabel().compareToIgnoreCase(((IContentProposal) o2).getLabel());
    }
}
