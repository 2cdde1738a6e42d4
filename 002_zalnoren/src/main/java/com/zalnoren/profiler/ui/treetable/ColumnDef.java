package com.zalnoren.profiler.ui.treetable;

/**
 * Definition of one column. The type and exact flags are read by the filter code.
 */
public final class ColumnDef {
  final String name;
  final int type;
  final int column;
  final boolean exact;
  
  public ColumnDef(String name, int type, int column, boolean exact) {
    this.name = name;
    this.type = type;
    this.column = column;
    this.exact = exact;
  }
}
