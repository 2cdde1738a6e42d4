package com.zalnoren.profiler.ui.treetable;

/**
 * One include or exclude pattern. Kind 0 means any kind; otherwise it is a code from KindCodes.
 */
final class FilterTerm {
  final int kind;
  final String pattern;
  
  FilterTerm(int kind, String pattern) {
    this.kind = kind;
    this.pattern = pattern;
  }
}
