/*
 * Turns each type that JDT's type-name search reports into a class-icon proposal, added to the
 * shared list. The label reads "Name - container", and the content is the name to insert.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.UIImage;

import java.util.List;

import org.eclipse.jdt.core.search.TypeNameRequestor;
import org.eclipse.swt.graphics.Image;

class TypeNameCollector extends TypeNameRequestor {
	final TypeProposalProvider provider;

	private final List proposals;

	TypeNameCollector(TypeProposalProvider provider, List proposals) {
		this.provider = provider;
		this.proposals = proposals;
	}

	public void acceptType(final int modifiers, final char[] packageName, final char[] simpleTypeName,
			final char[][] enclosingTypeNames, String path) {
		String typeName = new String(simpleTypeName);
		String packageString = new String(packageName);
		// Enclosing types are folded into the container string, with '.' before the first and '$'
		// between later ones. For example, package a.b with enclosing Outer and Inner gives
		// a.b.Outer$Inner.
		int nestingDepth = enclosingTypeNames.length;
		if (nestingDepth > 0) {
			final StringBuffer fqn = new StringBuffer(packageString);
			for (int i = 0; i < nestingDepth; i++) {
				fqn.append(i == 0 ? '.' : '$');
				fqn.append(enclosingTypeNames[i]);
			}
			packageString = fqn.toString();
		}
		/* display string */
		final int size = packageString.length();
		final String packageLabel = size == 0 ? "(default package)" : packageString; //$NON-NLS-1$
		// With no container, the type stands alone, for example label "Foo - (default package)"
		// and content "Foo". A nested type is joined with '$', so X inside a.b.Outer$Inner becomes
		// a.b.Outer$Inner$X, and a top-level type is joined with '.'.
		final String separator = size == 0 ? "" : nestingDepth == 0 ? "." : "$"; //$NON-NLS-1$ //$NON-NLS-2$
		final String label = new StringBuffer(typeName).append(" - ").append(packageLabel).toString(); //$NON-NLS-1$
		/* proposal content */
		final String content = new StringBuffer(packageString).append(separator).append(typeName).toString();
		final Image image = UIImage.getImage("icons/obj16/class_obj.gif"); //$NON-NLS-1$

		TypeProposalProvider.addProposal(proposals, label, content, image);
	}
}
