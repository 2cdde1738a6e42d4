/*
 * Immutable term built by FilterQuery: kind is 0 or a code from KindCodes.kindCode, and pattern is
 * text with its outer asterisks removed.
 */
package com.zalnoren.profiler.ui.treetable;

public final class FilterTerm {
  public final int kind;
  public final String pattern;
  
  FilterTerm(int kind, String pattern) {
    this.kind = kind;
    this.pattern = pattern;
  }
}
