package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.data.HeapFrame;
import com.zalnoren.profiler.classinfo.StackFrame2;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * Stack frame tree node.
 * 
 */
final class StackFrameNode extends AbstractFrameNode implements HeapFrame {
	private final StackFrame2 methodInfo;
	
	StackFrameNode(ThreadInfo thread, StackFrameNode parent, StackFrame2 frameInfo, int index) {
		super(thread, parent, index, null);
		
		this.methodInfo = frameInfo;
	}

	/**
	 * Each getter returns the unknown-method text when there is no frame info. Note that the
	 * getter names differ from the StackFrame2 fields they return.
	 */
	public String getName() {
		return methodInfo == null ? NLSMessages.unknownMethod : methodInfo.getPackageName();
	}

	public String getDescriptor() {
		return methodInfo == null ? NLSMessages.unknownMethod : methodInfo.getClassName();
	}

	public String getClassName() {
		return methodInfo == null ? NLSMessages.unknownMethod : methodInfo.getOwnerName();
	}

	public String getSourceFile() {
		return methodInfo == null ? NLSMessages.unknownMethod : methodInfo.getMethodName();
	}

	public String getLocation() {
		return methodInfo == null ? NLSMessages.unknownMethod : methodInfo.getSignature();
	}

	/**
	 * Two nodes are equal when they have the same thread and the same frame info by identity. The
	 * index and parent are not compared, and hashCode is not overridden to match.
	 */
	public boolean equals(Object node) {
		if (this == node) {
			return true;
		}

		if (node instanceof StackFrameNode) {
			StackFrameNode frameNode = (StackFrameNode) node;
			
			if (this.thread == frameNode.thread && this.methodInfo == frameNode.methodInfo) {
				return true;
			}
		}
		
		return false;
	}
	
	static StackFrame2 getFrameInfo(StackFrameNode frameNode) {
		return frameNode.methodInfo;
	}
}
