/*
 * Labels proposal and JDT elements. Types are shown by their fully qualified name with '$' before
 * nested names, methods by their formatted signature, and ProposalItem entries by their own icon.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.swt.graphics.Image;

public final class ProposalLabelProvider extends JavaElementLabelProvider {
	public String getText(Object element) {
		if (element instanceof IType) {
			return ((IType) element).getFullyQualifiedName('$');
		}
		if (element instanceof IMethod) {
			try {
				IMethod method = (IMethod) element;
				return TypeUtils.methodSignature(method.getDeclaringType(), method);
			} catch (JavaModelException e) {
			}
		}
		// Also reached when a method's signature cannot be built because of a JavaModelException,
		// and for ProposalItem, whose toString() is its label.
		return element.toString();
	}

	public Image getImage(Object element) {
		if (element instanceof ProposalItem) {
			return ((ProposalItem) element).getImage();
		}
		return super.getImage(element);
	}
}
