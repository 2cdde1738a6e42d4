package com.zalnoren.profiler.ui.treetable;

/**
 * Immutable column setup for a tree table. By default it shows lines and is sortable; the arrays
 * are kept as given, not copied.
 */
public final class TreeTableConfig {
  final ColumnDef[] columns;
  final ColumnInfo[] columnInfos;
  final boolean showHeader;
  final boolean showLines;
  final boolean sortable;
  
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
