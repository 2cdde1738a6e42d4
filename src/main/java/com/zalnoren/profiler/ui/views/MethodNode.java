package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.ExtendedTag;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.Descriptor;
import com.zalnoren.profiler.heap.MethodStats;

/**
 * Tree node wrapping the statistics of a method.
 */
final class MethodNode implements Descriptor, ExtendedTag, Labels {

  /**
   * methodStats may be null; the getters then return NLSMessages.unknownMethod. parent is null for
   * a root node.
   */
  MethodNode(MethodStats methodStats, MethodNode parent) {
    this.methodStats = methodStats;
    this.parent = parent;
  }

  public String getHeader() {
    return (methodStats == null) ? NLSMessages.unknownMethod : methodStats.getHeader();
  }

  public String getFooter() {
    return (methodStats == null) ? NLSMessages.unknownMethod : methodStats.getFooter();
  }

  public String getCaption() {
    return (methodStats == null) ? NLSMessages.unknownMethod : methodStats.getCaption();
  }

  public String getNote() {
    return (methodStats == null) ? NLSMessages.unknownMethod : methodStats.getNote();
  }

  public String getSubtitle() {
    return (methodStats == null) ? NLSMessages.unknownMethod : methodStats.getSubtitle();
  }

  /**
   * Two nodes with null stats are equal to each other.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    else if (o instanceof MethodNode) {
      MethodNode other = (MethodNode)o;

      return (methodStats == null && other.methodStats == null) || (methodStats != null && other.methodStats != null && methodStats.equals(other.methodStats));
    }
    else if (o instanceof MethodStats) {
      MethodStats other = (MethodStats)o;

      return methodStats != null && methodStats.equals(other);
    }
    return false;
  }

  public int hashCode() {
    return methodStats == null ? 0 : methodStats.hashCode();
  }

  static int getDepthCount(MethodNode node) {
    return node.depthCount;
  }

  static int getLineCount(MethodNode node) {
    return node.lineCount;
  }

  static MethodStats getMethodStats(MethodNode node) {
    return node.methodStats;
  }

  static void setDepthCount(MethodNode node, int depthCount) {
    node.depthCount = depthCount;
  }

  static void setLineCount(MethodNode node, int lineCount) {
    node.lineCount = lineCount;
  }

  static MethodNode getParent(MethodNode node) {
    return node.parent;
  }

  private int depthCount;

  private int lineCount;

  private final MethodStats methodStats;
  private final MethodNode parent;

}
