/*
 * Immutable description of one column: its name, a type code, a column index and an exact flag.
 */
package com.zalnoren.profiler.ui.treetable;

public final class ColumnDef {
  public final String name;
  public final int type;
  public final int column;
  public final boolean exact;
  
  public ColumnDef(String name, int type, int column, boolean exact) {
    this.name = name;
    this.type = type;
    this.column = column;
    this.exact = exact;
  }
}
