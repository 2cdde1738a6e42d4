/*
 * Pairs a method reference with its statistics record to form a view node. The MethodRef supplies
 * its labels, and accumulate adds totals from call-tree nodes. Package code reads the totals
 * through static accessors, and the counts start at zero and only grow.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.ProfileElement;
import com.zalnoren.profiler.model.Token;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.calltree.MethodNode;
import com.zalnoren.profiler.calltree.MethodStats;

final class ProfileTreeNode implements ProfileElement, Token, Labels {

	private final MethodRef node;
	private final MethodStats record;
	private int totalCount;
	private int selfCount;
	private int callCount;

	ProfileTreeNode(final MethodRef node, final MethodStats record) {
		this.node = node;
		this.record = record;
	}

	/**
	 * Each call adds one call-tree node's figures. Self count is node.totalTime minus
	 * node.getTotalTime(): with totalTime 10 and getTotalTime() 7, selfCount grows by 3 and
	 * totalCount by 10.
	 */
	private void accumulate(final MethodNode node) {
		totalCount += node.totalTime;
		selfCount += node.totalTime - node.getTotalTime();
		callCount += node.invCount;
	}

	public String getHeader() {
		return node.getHeader();
	}

	public String getFooter() {
		return node.getFooter();
	}

	public String getCaption() {
		return node.getCaption();
	}

	public String getSubtitle() {
		return node.getSubtitle();
	}

	public String getNote() {
		return node.getNote();
	}

	/**
	 * A node also equals a MethodStats whose method equals this node's MethodRef. This lets a
	 * statistics record be matched against tree nodes directly.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ProfileTreeNode) {
			final ProfileTreeNode that = (ProfileTreeNode) obj;
			return this.node.equals(that.node);
		}
		if (obj instanceof MethodStats) {
			return this.node.equals(((MethodStats) obj).method);
		}
		return false;
	}

	static MethodStats getRecord(final ProfileTreeNode node) {
		return node.record;
	}

	static MethodRef getNode(final ProfileTreeNode node) {
		return node.node;
	}

	static void accumulate(final ProfileTreeNode overview, final MethodNode node) {
		overview.accumulate(node);
	}

	static int getSelfCount(final ProfileTreeNode node) {
		return node.selfCount;
	}

	static int getTotalCount(final ProfileTreeNode node) {
		return node.totalCount;
	}

	static int getCallCount(final ProfileTreeNode node) {
		return node.callCount;
	}

}
