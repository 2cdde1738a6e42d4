/*
 * Tree node for one stack frame of a thread, whose label parts all come from its method reference.
 * Each label getter falls back to the unknown-method text when that reference is null.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * Stack frame tree node.
 * 
 */
final class StackFrameNode extends ViewNode implements Labels {
	/**
	 * May be null; every label getter checks for that.
	 */
	private final MethodRef methodInfo;
	
	StackFrameNode(ThreadInfo thread, StackFrameNode parent, MethodRef frameInfo, int index) {
		super(thread, parent, index);
		
		this.methodInfo = frameInfo;
	}

	public String getHeader() {
		return methodInfo == null ? NLSMessages.unknownMethod : methodInfo.getHeader();
	}

	public String getFooter() {
		return methodInfo == null ? NLSMessages.unknownMethod : methodInfo.getFooter();
	}

	public String getCaption() {
		return methodInfo == null ? NLSMessages.unknownMethod : methodInfo.getCaption();
	}

	public String getSubtitle() {
		return methodInfo == null ? NLSMessages.unknownMethod : methodInfo.getSubtitle();
	}

	public String getNote() {
		return methodInfo == null ? NLSMessages.unknownMethod : methodInfo.getNote();
	}

	/**
	 * Two frame nodes are equal when they share the inherited owner and the same method reference
	 * instance; the index passed to the constructor is not compared.
	 */
	public boolean equals(Object node) {
		if (this == node) {
			return true;
		}

		if (node instanceof StackFrameNode) {
			StackFrameNode frameNode = (StackFrameNode) node;
			
			if (this.owner == frameNode.owner && this.methodInfo == frameNode.methodInfo) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Static accessor for the method reference, which may be null.
	 */
	static MethodRef getFrameInfo(StackFrameNode frameNode) {
		return frameNode.methodInfo;
	}
}
