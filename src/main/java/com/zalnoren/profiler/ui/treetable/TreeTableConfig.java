/*
 * Immutable settings for a tree table: column definitions, column info, and whether headers, lines
 * and sorting are on. The shorter constructors default showLines and sortable to true. The arrays
 * are stored as passed in.
 */
package com.zalnoren.profiler.ui.treetable;

public final class TreeTableConfig {
  public final ColumnDef[] columns;
  public final ColumnInfo[] columnInfos;
  public final boolean showHeader;
  public final boolean showLines;
  public final boolean sortable;
  
  public TreeTableConfig(ColumnDef[] columndefs, ColumnInfo[] acolumninfo, 
      boolean showHeaders) {
    this(columndefs, acolumninfo, showHeaders, true);
  }
  
  public TreeTableConfig(ColumnDef[] columndefs, ColumnInfo[] acolumninfo,
      boolean showHeaders, boolean showLines) {
    this(columndefs, acolumninfo, showHeaders, showLines, true);
  }

  public TreeTableConfig(ColumnDef[] columndefs, ColumnInfo[] acolumninfo,
      boolean showHeaders, boolean showLines, boolean sortable) {
    columns = columndefs;
    columnInfos = acolumninfo;
    showHeader = showHeaders;
    this.showLines = showLines;
    this.sortable = sortable;
  }
}
