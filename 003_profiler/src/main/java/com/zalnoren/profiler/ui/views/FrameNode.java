package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.data.FrameData;
import com.zalnoren.profiler.classinfo.StackFrame;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * Represents method frame node.
 */
final class FrameNode extends StackNode implements FrameData {

  /**
   * A null frame is allowed; every getter then answers NLSMessages.unknownFrame, or 0 for the line
   * number.
   */
  FrameNode(ThreadInfo thread, FrameNode parent, StackFrame frame, int depth) {
    super(thread, parent, depth, null);
    this.frame = frame;
  }

  public String getClassName() {
    return (frame == null) ? NLSMessages.unknownFrame : frame.getPackageName();
  }

  public String getMethodName() {
    return (frame == null) ? NLSMessages.unknownFrame : frame.getClassSimpleName();
  }

  public int getLineNumber() {
    return (frame == null) ? 0 : frame.getLine();
  }

  public String getSourceFile() {
    return (frame == null) ? NLSMessages.unknownFrame : frame.getMethodName();
  }

  public String getSignature() {
    return (frame == null) ? NLSMessages.unknownFrame : frame.getDescriptor();
  }

  public String getDescriptor() {
    return (frame == null) ? NLSMessages.unknownFrame : frame.getAccess();
  }

  /**
   * Two nodes are equal when they share the same thread and the same frame, compared by reference;
   * parent and depth are not compared.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    else if (o instanceof FrameNode) {
      FrameNode other = (FrameNode)o;
  
      return thread == other.thread && frame == other.frame;
    }
    else {
      return false;
    }
  }

  /**
   * Exposes the frame to classes in this package. It may be null for an unknown frame.
   */
  static StackFrame getFrame(FrameNode node) {
    return node.frame;
  }

  private final StackFrame frame;

}
