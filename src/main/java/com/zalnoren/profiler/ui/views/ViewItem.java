/*
 * An abstract ExtendedTag holding two package-visible int fields. Subclasses must call the
 * constructor taking a ViewItem, whose argument is ignored.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.ExtendedTag;

abstract class ViewItem implements ExtendedTag
{

	int first;

	int second;

	private ViewItem()
	{
	}

	ViewItem(ViewItem unused)
	{
		this();
	}
}
