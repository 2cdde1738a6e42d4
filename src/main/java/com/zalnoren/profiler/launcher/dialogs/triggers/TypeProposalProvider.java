/*
 * Supplies class-name proposals for a text field. It searches JDT's type-name index, within the
 * project's Java scope or the whole workspace, for classes whose package and simple name start
 * with the typed text. The results come back as ProposalItem entries sorted by ProposalComparator.
 * The cursor position is ignored, and the whole field content is the query.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.ProfilerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.swt.graphics.Image;

public final class TypeProposalProvider implements IContentProposalProvider {
	private final SearchEngine searchEngine = new SearchEngine();

	private final Comparator comparator = new ProposalComparator();

	private final IProject project;

	public TypeProposalProvider(IProject project) {
		this.project = project;
	}

	public IContentProposal[] getProposals(String contents, int position) {
		List collector = searchTypes(contents);
		IContentProposal[] result = (IContentProposal[]) collector.toArray(new IContentProposal[collector.size()]);
		Arrays.sort(result, comparator);
		return result;
	}

	private List searchTypes(String value) {
		// Nested names typed with '$' are searched as if the outer type were a package prefix; for
		// example, Outer$In is split into "Outer" and "In".
		value = value.trim().replace('$', '.');
		List collector = new ArrayList();
		final IJavaSearchScope scope = TypeUtils.searchScope(project);
		// The scope is null when the project has no Java nature or reading it failed, and that
		// case gives an empty proposal array.
		if (scope == null) {
			return collector;
		}
		char[] packageString = null;
		char[] typeString = null;
		// Splits at the last dot. "Str" searches any package for names starting with Str,
		// "java.util." lists every class in packages starting with java.util, and "java.util.Li"
		// matches java.util names starting with Li.
		final int index = value.lastIndexOf('.');
		if (index == -1) {
			typeString = value.toCharArray();
		} else if (index + 1 == value.length()) {
			typeString = "".toCharArray(); //$NON-NLS-1$
			packageString = value.substring(0, index).toCharArray();
		} else {
			typeString = value.substring(index + 1).toCharArray();
			packageString = value.substring(0, index).toCharArray();
		}
		try {
			// Both parts are prefix matches restricted to classes, and the search waits until
			// indexes are ready. A CoreException is logged, and whatever was collected before it
			// is returned.
			searchEngine.searchAllTypeNames(packageString, SearchPattern.R_PREFIX_MATCH, typeString,
					SearchPattern.R_PREFIX_MATCH, IJavaSearchConstants.CLASS,
					scope, new TypeNameCollector(this, collector), IJavaSearchConstants.WAIT_UNTIL_READY_TO_SEARCH, null);
		} catch (CoreException e1) {
			ProfilerUtils.error("TypeProposalProvider.browse", null, e1);
		}
		return collector;

	}

	/**
	 * Wraps one label, content and image in a ProposalItem and appends it to the list being filled
	 * by the search.
	 */
	private static void insertProposal(final List list, final String label, final String content, final Image image) {
		list.add(new ProposalItem(label, content, image));
	}

	static void addProposal(List list, String label, String content, Image image) {
		insertProposal(list, label, content, image);
	}
}
