package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Tagged;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.calltree.MethodNode;

/**
 * Hot spots row for a thread that calls a method directly from its root: wraps the call-tree
 * thread node and sums the times and invocation counts of the calls added to it.
 */
final class ThreadNode implements Tagged, Weighted {

	private final com.zalnoren.profiler.calltree.ThreadNode node;
	private int totalTime;
	private int selfTime;
	private int count;

	ThreadNode(final com.zalnoren.profiler.calltree.ThreadNode node) {
		this.node = node;
	}

	/**
	 * Self time is the call's total time minus the time of its children, e.g. 100 minus 70 gives
	 * 30. Sums are ints and can overflow on large totals.
	 */
	private void addCall(final MethodNode call) {
		totalTime += call.totalTime;
		selfTime += call.totalTime - call.getTotalTime();
		count += call.invCount;
	}

	/**
	 * Equal to a row of the same thread node or to that node itself, so a lookup by either
	 * matches; the sums are ignored.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof ThreadNode) {
			return node == ((ThreadNode) other).node;
		}
		if (other instanceof com.zalnoren.profiler.calltree.ThreadNode) {
			return node == other;
		}
		return false;
	}

	public int hashCode() {
		return node == null ? 0 : node.hashCode();
	}

	public int weight(Object object) {
		// Thread rows have the same weight as the call-tree thread nodes.
		return 2;
	}

	static com.zalnoren.profiler.calltree.ThreadNode node(final ThreadNode thread) {
		return thread.node;
	}

	static void addCall(final ThreadNode thread, final MethodNode call) {
		thread.addCall(call);
	}

	static int totalTime(final ThreadNode thread) {
		return thread.totalTime;
	}

	static int selfTime(final ThreadNode thread) {
		return thread.selfTime;
	}

	static int count(final ThreadNode thread) {
		return thread.count;
	}
}
