package com.zalnoren.profiler.ui.treetable;

/**
 * Width settings of one column. width and maxWidth change at run time, while the initial values
 * are kept so they can be restored.
 */
public final class ColumnInfo {
  public final int initialWidth;
  public final int defaultMaxWidth;
  public int width;
  public int maxWidth;
  
  /** Creates a ColumnInfo instance with 1024 as the default for maxWidth. 
   * @param i The initial column index.
   * */
  public ColumnInfo(int i)
  {
    this(i, 1024);
  }

  private ColumnInfo(int initialWidth, int maxWidth)
  {
    this.initialWidth = initialWidth;
    defaultMaxWidth = maxWidth;
    width = initialWidth;
    this.maxWidth = maxWidth;
  }
}
