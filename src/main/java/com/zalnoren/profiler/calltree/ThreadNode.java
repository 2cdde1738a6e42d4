/*
 * Holds one thread's run, wait and total times together with the call tree built for it. addNode
 * receives call records one at a time. It places each new node by comparing its depth with the
 * node placed before it, which firstNode holds as a cursor. getRootNode climbs from that cursor to
 * the top of the tree, which write, printTo, getNodes and computeTimes all start from. A tree read
 * from a stream is attached directly, and its top-level nodes are linked in reverse of their
 * stream order.
 */
package com.zalnoren.profiler.calltree;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.ThreadInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class ThreadNode implements Weighted, Printable {
	private static final String[] COLUMNS = {"thread", "runTime", "waitTime", "totalTime"};
	
	public final ThreadInfo thread;
	
	public int runTime;
	public int waitTime;
	public long totalTime;
	
	/**
	 * Holds the most recently placed node, not necessarily the top; getRootNode climbs its parents
	 * to reach the top.
	 */
	public MethodNode firstNode;
	
	static ThreadNode fromRecord(DataChannel src, ProfileSession session) {
		ThreadInfo thread = ThreadInfo.refFromRecord(src, session);
		return session.getOptions().getThreadStats(thread, true);
	}
	
	ThreadNode(ThreadInfo thread) {
		this.thread = thread;
	}
	
	/**
	 * Each top node is prepended and gets this thread as its parent, so siblings end up in reverse
	 * of stream order.
	 */
	ThreadNode(DataInputStream src, int version, ProfileSession session) throws IOException {
		this.thread = session.getItem(src.readInt());
		this.runTime = src.readInt();
		this.waitTime = src.readInt();
		this.totalTime = src.readLong();
		while (true) {
			MethodNode child = MethodNode.readNode(src, version, session);
			if (child == null)
				break;
			child.parent = this;
			child.nextSibling = this.firstNode;
			this.firstNode = child;
		}
	}
	
	/**
	 * Writes the thread fields, then the root and each of its siblings recursively, then -1 as the
	 * terminator.
	 */
	public void write(DataOutputStream dest) throws IOException {
		dest.writeInt(this.thread.hashKey);
		dest.writeInt(this.runTime);
		dest.writeInt(this.waitTime);
		dest.writeLong(this.totalTime);
		MethodNode firstNode = getRootNode();
		MethodNode methodNode = firstNode;
		while (methodNode != null) {
			methodNode.write(dest);
			methodNode = methodNode.nextSibling;
		}
		dest.writeShort(-1);
	}
	
	public void printTo(PrintStream dest, PrintOptions options) {
		String[] data = new String[COLUMNS.length];
		data[0] = ProfilerUtils.toUnsignedString(this.thread.hashKey);
		data[1] = Integer.toString(this.runTime);
		data[2] = Integer.toString(this.waitTime);
		data[3] = Long.toString(this.totalTime);
		XmlWriter.openElement(dest, 2, "thread", COLUMNS, data);
		MethodNode firstNode = getRootNode();
		MethodNode methodNode = firstNode;
		while (methodNode != null) {
			methodNode.printTo(dest, options);
			methodNode = methodNode.nextSibling;
		}
		XmlWriter.closeElement(dest, 2, "thread");
	}
	
	/**
	 * Always 2, whatever the argument.
	 */
	public int weight(Object simplify) {
		return 2;
	}
	
	public String toString() {
		return this.thread.toString();
	}
	
	/**
	 * Returns null when no node has been added yet.
	 */
	public MethodNode getRootNode() {
		if (this.firstNode == null)
			return null;
		MethodNode rootNode = this.firstNode;
		while (rootNode.parent instanceof MethodNode)
			rootNode = (MethodNode) rootNode.parent;
		return rootNode;
	}
	
	/**
	 * When the root has depth 0, returns its children instead of the root and its siblings.
	 */
	public MethodNode[] getNodes() {
		MethodNode rootNode = getRootNode();
		if (rootNode == null)
			return null;
		if (rootNode.depth == 0)
			rootNode = rootNode.firstChild;
		int count = countNodes(rootNode);
		MethodNode[] nodes = new MethodNode[count];
		int i = 0;
		while (rootNode != null) {
			nodes[i++] = rootNode;
			rootNode = rootNode.nextSibling;
		}
		return nodes;
	}
	
	private static int countNodes(MethodNode start) {
		int count = 0;
		MethodNode methodNode = start;
		while (methodNode != null) {
			count++;
			methodNode = methodNode.nextSibling;
		}
		return count;
	}
	
	/**
	 * Fills every -1 time in the tree bottom-up, beginning with the root level.
	 */
	void computeTimes() {
		MethodNode firstNode = getRootNode();
		MethodNode methodNode = firstNode;
		while (methodNode != null) {
			int computedTotalTime = methodNode.computeTotalTime();
			if (methodNode.totalTime == -1)
				methodNode.totalTime = computedTotalTime;
			methodNode = methodNode.nextSibling;
		}
	}
	
	/**
	 * Adds the node's time into its stats totals, using the sys fields for a system thread. It
	 * then places the node relative to the cursor P and P's parent (created if absent), with
	 * depthDiff = P.depth - new depth.
	 */
	void addNode(MethodNode methodNode) {
		MethodStats stats = methodNode.stats;
		if (stats != null) {
			if (this.thread.isSystemThread()) {
				stats.sysInvCount++;
				stats.sysTotalTime += methodNode.totalTime;
			} else {
				stats.invCount++;
				stats.totalTime += methodNode.totalTime;
			}
		}
		if (this.firstNode == null) {
			this.firstNode = methodNode;
			methodNode.parent = this;
		} else {
			MethodNode firstNode2 = this.firstNode;
			MethodNode methodNode2 = firstNode2.getOrCreateParent(this);
			int depthDiff = firstNode2.depth - methodNode.depth;
			// The new record is one level shallower than P, so its time and count are written into
			// P's parent. If a later sibling has the same stats, that parent is merged into it and
			// removed from the front of its parent's child list; otherwise the parent takes on the
			// stats.
			if (depthDiff == 1) {
				MethodNode matchingChild = MethodNode.findChild(methodNode2.nextSibling, stats);
				methodNode2.totalTime = methodNode.totalTime;
				methodNode2.invCount = 1;
				if (matchingChild != null) {
					matchingChild.merge(methodNode2);
					if (methodNode2.parent instanceof MethodNode)
						((MethodNode) methodNode2.parent).firstChild = methodNode2.nextSibling;
					this.firstNode = matchingChild;
				} else {
					methodNode2.stats = stats;
					this.firstNode = methodNode2;
				}
			} else if (depthDiff != 0) {
				MethodNode curr = methodNode;
				while (depthDiff < 0) {
					curr = curr.getOrCreateParent(this);
					depthDiff++;
				}
				methodNode2.addChild(curr);
				this.firstNode = methodNode;
			} else {
				MethodNode matchingChild = MethodNode.findChild(methodNode2.firstChild, stats);
				if (matchingChild != null) {
					matchingChild.merge(methodNode);
					this.firstNode = matchingChild;
				} else {
					methodNode2.addChild(methodNode);
					this.firstNode = methodNode;
				}
			}
		}
		// After a depth-0 record, the cursor node and its whole subtree move one level deeper.
		if (methodNode.depth == 0)
			this.firstNode.incrementDepth();
	}
}
