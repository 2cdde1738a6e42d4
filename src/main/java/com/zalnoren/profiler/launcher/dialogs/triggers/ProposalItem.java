/*
 * Immutable proposal that serves both JFace field assist and text completion. Its label is used as
 * the display string and as toString(), and its content is the text that gets inserted. The
 * optional completion-only parts return null, and apply() changes nothing.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

final class ProposalItem implements IContentProposal, ICompletionProposal {
	private final String label;

	private final String content;

	private final Image image;

	ProposalItem(String label, String content, Image image) {
		this.label = label;
		this.content = content;
		this.image = image;
	}

	public String getContent() {
		return content;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return null;
	}

	/**
	 * Reports 0 as the cursor position within the content.
	 */
	public int getCursorPosition() {
		return 0;
	}

	public String getDisplayString() {
		return label;
	}

	public Image getImage() {
		return image;
	}

	/**
	 * Left empty; when this item is used as a field-assist proposal, the adapter inserts the
	 * content.
	 */
	public void apply(IDocument document) {
	}

	public Point getSelection(IDocument document) {
		return null;
	}

	public String getAdditionalProposalInfo() {
		return null;
	}

	public IContextInformation getContextInformation() {
		return null;
	}

	public String toString() {
		return label;
	}
}
