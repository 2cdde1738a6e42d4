package com.zalnoren.profiler.ui.table;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved state of one tree item (its data key, selection, expansion, the skip count of its
 * leading limit node and its child count), with the states of its expanded or selected children.
 */
final class TreeState {
  /**
   * The key is matched against the data of the rebuilt items with equals; start is 0 when the item
   * had no leading limit node.
   */
  final Object key;
  final boolean selected;
  final boolean expanded;
  final int start;
  final int count;

  /** Child states, null until the first one is added. */
  List children;

  TreeState(Object key, boolean selected, boolean expanded, int start, int count) {
    this.key = key;
    this.selected = selected;
    this.expanded = expanded;
    this.start = start;
    this.count = count;
  }

  /**
   * The list is created on the first child, so a state with no recorded children keeps a null
   * list.
   */
  void addChild(TreeState child) {
    if (this.children == null) {
      this.children = new ArrayList();
    }
    this.children.add(child);
  }
}
