package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.heap.ThreadRecord;

/**
 * Tree node grouping the objects of one thread under a memory hot spot. The byte and instance
 * totals start at zero and are raised for each object added to the group.
 */
final class ClassGroupNode {

  ClassGroupNode(ThreadRecord threadStats) {
    this.threadStats = threadStats;
  }

  /**
   * Equality uses the thread statistics reference only; the totals are ignored.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    else if (o instanceof ClassGroupNode) {
      return threadStats == ((ClassGroupNode) o).threadStats;
    }
    return false;
  }

  public int hashCode() {
    // Hashes the same record that equals compares, so equal nodes share a hash. A null record
    // hashes to 0.
    return threadStats == null ? 0 : threadStats.hashCode();
  }

  static ThreadRecord getThreadStats(ClassGroupNode node) {
    return node.threadStats;
  }

  static int totalBytes(ClassGroupNode node) {
    return node.bytes;
  }

  static int totalInsts(ClassGroupNode node) {
    return node.insts;
  }

  static void setBytes(ClassGroupNode node, int bytes) {
    // Replaces the stored value. Raising a total means passing the old total plus the new part,
    // e.g. 40 bytes plus a 16-byte object is set as 56.
    node.bytes = bytes;
  }

  static void setInsts(ClassGroupNode node, int insts) {
    node.insts = insts;
  }

  private final ThreadRecord threadStats;
  private int bytes;
  private int insts;

}
