/*
 * Links an object record to the node it was reached from. Following getParent from any node walks
 * back along the chain of records that led to it.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.dump.heap.ObjectRecord;

final class ObjectNode 
{

	/**
	 * Object record (with index).
	 */
	private final ObjectRecord record;

	/**
	 * Parent node.
	 */
	private final ObjectNode parent;

	protected ObjectNode(final ObjectRecord record1, final ObjectNode node)
	{
		record = record1;
		parent = node;
	}

	static ObjectRecord getRecord(final ObjectNode node)
	{
		return node.record;
	}

	static ObjectNode getParent(final ObjectNode node)
	{
		return node.parent;
	}

}
