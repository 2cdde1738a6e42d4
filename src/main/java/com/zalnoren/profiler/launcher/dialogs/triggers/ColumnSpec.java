/*
 * Pairs a column header with its width; widths of zero or less get packed.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

public final class ColumnSpec {
	public final String name;

	public final int width;

	public ColumnSpec(final String name_, final int width_) {
		name = name_;
		width = width_;
	}
}
