/*
 * Represents one call in a per-thread call tree. Each node keeps its children as a singly linked
 * list through firstChild and nextSibling. Its parent is held as Object: a MethodNode for nested
 * calls, or a ThreadNode at the top. Nodes are built in one of two ways. Either single call
 * records are read from a DataChannel and handed to ThreadNode.addNode, or whole subtrees are read
 * recursively from a DataInputStream in the layout that write produces. A totalTime of -1 marks a
 * time that is still unknown; it is filled in later from the sum of the children's times.
 */
package com.zalnoren.profiler.calltree;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.MethodRef;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class MethodNode implements Labels, Printable {
	/**
	 * Attribute names for the "time" element in printTree, matched by position to data[0..2].
	 */
	private static final String[] COLUMNS = {"method", "invCount", "totalTime"};
	
	public MethodStats stats;
	public int invCount;
	/**
	 * -1 means unknown; sumTotalTime, sumComputedTime, merge and ThreadNode.computeTimes replace
	 * it with the sum of the children's times.
	 */
	public int totalTime = -1;
	public short depth;
	/**
	 * Either a MethodNode or a ThreadNode; getRoot and getThread walk upward by instanceof until
	 * the value is no longer a MethodNode.
	 */
	public Object parent;
	public MethodNode nextSibling;
	public MethodNode firstChild;
	
	/**
	 * The constructor attaches the node to its thread through addNode, so nothing needs to be
	 * returned; the session lock serialises tree updates.
	 */
	public static void createNode(DataChannel src, ProfileSession session) {
		synchronized (session.getLock()) {
			ThreadNode threadNode = ThreadNode.fromRecord(src, session);
			new MethodNode(src, session, threadNode);
		}
	}
	
	/**
	 * An unsigned 16-bit count comes before the thread record, and all count method records that
	 * follow belong to that one thread.
	 */
	public static void createNodes(DataChannel src, ProfileSession session) {
		synchronized (session.getLock()) {
			int count = src.readChar();
			ThreadNode threadNode = ThreadNode.fromRecord(src, session);
			for (int i = 0; i < count; i++) {
				new MethodNode(src, session, threadNode);
			}
		}
	}
	
	/**
	 * A depth of -1 is the end-of-children marker that write emits; any failure, IOException
	 * included, is rethrown unchanged.
	 */
	static MethodNode readNode(DataInputStream src, int version, ProfileSession session) {
		try {
			short depth = src.readShort();
			if (depth == -1)
				return null;
			synchronized (session.getLock()) {
				return new MethodNode(src, version, session, depth);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * Leaves stats null, invCount 0 and totalTime -1; getOrCreateParent uses this constructor for
	 * the parents it has to create.
	 */
	public MethodNode(ThreadNode parent) {
		this.parent = parent;
	}
	
	private MethodNode(DataChannel src, ProfileSession session, ThreadNode threadNode) {
		// Masking reads the byte as unsigned 0..255, so 0xFE gives depth 254 rather than -2.
		this.depth = (short) (src.readByte() & 0x00FF);
		this.stats = MethodStats.fromRecord(src, session);
		this.totalTime = src.readChar();
		// Each stream record stands for exactly one invocation; merge adds the counts together
		// later.
		this.invCount = 1;
		if (this.totalTime < 0)
			this.totalTime = 0;
		// Must run last, because addNode adds this node's totalTime into its stats totals.
		threadNode.addNode(this);
	}
	
	private MethodNode(DataInputStream src, int version, ProfileSession session, short depth) throws IOException {
		this.depth = depth;
		this.stats = MethodStats.readStats(src, version, session);
		this.totalTime = src.readInt();
		this.invCount = src.readInt();
		// Children are appended at the tail so that they keep the order in which write emitted
		// them.
		MethodNode lastChild = null;
		while (true) {
			MethodNode child = readNode(src, version, session);
			if (child == null)
				break;
			child.parent = this;
			if (lastChild == null)
				this.firstChild = child;
			else
				lastChild.nextSibling = child;
			lastChild = child;
		}
	}
	
	/**
	 * Writes in preorder: depth, stats id, totalTime, invCount, then each child recursively, then
	 * -1. For example, a node with one leaf child writes its four fields, the child's four fields,
	 * -1 for the child, and -1 for itself.
	 */
	public void write(DataOutputStream dest) throws IOException {
		dest.writeShort(this.depth);
		MethodStats.writeStats(dest, this.stats);
		dest.writeInt(this.totalTime);
		dest.writeInt(this.invCount);
		MethodNode child = this.firstChild;
		while (child != null) {
			child.write(dest);
			child = child.nextSibling;
		}
		dest.writeShort(-1);
	}
	
	public void printTo(PrintStream dest, PrintOptions options) {
		// The options are not used; method trees always start at level 3, inside the level-2
		// thread element.
		printTree(dest, 3);
	}
	
	private void printTree(PrintStream dest, int level) {
		String[] data = new String[COLUMNS.length];
		data[0] = this.stats == null ? null : ProfilerUtils.toUnsignedString(this.stats.method.hashKey);
		data[1] = Integer.toString(this.invCount);
		data[2] = Integer.toString(this.totalTime);
		XmlWriter.openElement(dest, level, "time", COLUMNS, data);
		MethodNode child = this.firstChild;
		while (child != null) {
			child.printTree(dest, level + 1);
			child = child.nextSibling;
		}
		XmlWriter.closeElement(dest, level, "time");
	}
	
	/**
	 * Each label getter falls back to unknownMethod when stats is null, as it is for parents
	 * created by getOrCreateParent.
	 */
	public String getHeader() {
		return this.stats == null ? NLSMessages.unknownMethod : this.stats.getHeader();
	}
	
	public String getFooter() {
		return this.stats == null ? NLSMessages.unknownMethod : this.stats.getFooter();
	}
	
	public String getCaption() {
		return this.stats == null ? NLSMessages.unknownMethod : this.stats.getCaption();
	}
	
	public String getSubtitle() {
		return this.stats == null ? NLSMessages.unknownMethod : this.stats.getSubtitle();
	}
	
	public String getNote() {
		return this.stats == null ? NLSMessages.unknownMethod : this.stats.getNote();
	}
	
	public String toString() {
		return this.stats == null ? NLSMessages.unknownMethod : this.stats.toString();
	}
	
	public String getFullName(boolean simplify, boolean disclose, boolean shorten, boolean addLabel) {
		return this.stats == null ? NLSMessages.unknownMethod : this.stats.method.format(simplify, disclose, shorten, addLabel);
	}
	
	public String getSimpleName() {
		return this.stats == null ? NLSMessages.unknownMethod : this.stats.method.getClassFullName();
	}
	
	public String getQualifiedName() {
		return this.stats == null ? NLSMessages.unknownMethod : this.stats.method.getClassSimpleName();
	}
	
	public String getDisplayName() {
		return this.stats == null ? NLSMessages.unknownMethod : MethodRef.packageOf(this.stats.method);
	}
	
	public String getLabel() {
		return this.stats == null ? NLSMessages.unknownMethod : MethodRef.loaderOf(this.stats.method);
	}
	
	/**
	 * Counts the children first, then fills the array in sibling order; a leaf gets an empty
	 * array.
	 */
	public MethodNode[] getChildren() {
		int count = countSiblings(this.firstChild);
		MethodNode[] children = new MethodNode[count];
		int i = 0;
		MethodNode child = this.firstChild;
		while (child != null) {
			children[i++] = child;
			child = child.nextSibling;
		}
		return children;
	}
	
	private static int countSiblings(MethodNode start) {
		int count = 0;
		MethodNode curr = start;
		while (curr != null) {
			count++;
			curr = curr.nextSibling;
		}
		return count;
	}
	
	/**
	 * Returns the children's combined time, not this node's own field; accumulate subtracts it
	 * from totalTime to get own time.
	 */
	public int getTotalTime() {
		return sumTotalTime(this.firstChild);
	}
	
	/**
	 * A sibling still at -1 gets its time from its own children, and the result is cached. An
	 * invCount of 0 becomes 1. Example: a -1 node whose children hold 5 and 7 is set to 12.
	 */
	static int sumTotalTime(MethodNode start) {
		int totalTime = 0;
		MethodNode curr = start;
		while (curr != null) {
			int currTotalTime = curr.totalTime;
			if (currTotalTime == -1) {
				currTotalTime = curr.getTotalTime();
				curr.totalTime = currTotalTime;
				if (curr.invCount == 0)
					curr.invCount++;
			}
			totalTime += currTotalTime;
			curr = curr.nextSibling;
		}
		return totalTime;
	}
	
	/**
	 * Unlike getTotalTime, this visits every descendant even when times are already known, so
	 * every -1 in the subtree is filled bottom-up.
	 */
	int computeTotalTime() {
		return sumComputedTime(this.firstChild);
	}
	
	private static int sumComputedTime(MethodNode start) {
		int totalTime = 0;
		MethodNode curr = start;
		while (curr != null) {
			int currComputedTime = curr.computeTotalTime();
			if (curr.totalTime == -1) {
				curr.totalTime = currComputedTime;
				if (curr.invCount == 0)
					curr.invCount = 1;
			}
			totalTime += curr.totalTime;
			curr = curr.nextSibling;
		}
		return totalTime;
	}
	
	/**
	 * Compares stats by identity; a null methodStats matches the first sibling whose stats is
	 * null.
	 */
	static MethodNode findChild(MethodNode start, MethodStats methodStats) {
		MethodNode curr = start;
		while (curr != null) {
			if (curr.stats == methodStats)
				return curr;
			curr = curr.nextSibling;
		}
		return null;
	}
	
	/**
	 * When there is no MethodNode parent, inserts a new parent one level shallower, with null
	 * stats and invCount 1. That parent hangs from threadNode and becomes the new root.
	 */
	MethodNode getOrCreateParent(ThreadNode threadNode) {
		if (!(this.parent instanceof MethodNode)) {
			MethodNode parentNode = new MethodNode(threadNode);
			parentNode.invCount = 1;
			parentNode.depth = (short) (this.depth - 1);
			parentNode.addChild(this);
		}
		return (MethodNode) this.parent;
	}
	
	public ThreadNode getThread() {
		MethodNode parent = getRoot();
		if (parent.parent instanceof ThreadNode)
			return (ThreadNode) parent.parent;
		else
			return null;
	}
	
	public MethodNode getRoot() {
		MethodNode parent = this;
		while (parent.parent instanceof MethodNode)
			parent = (MethodNode) parent.parent;
		return parent;
	}
	
	/**
	 * Prepends, so siblings end up in reverse insertion order; the child's old sibling link is
	 * overwritten.
	 */
	public void addChild(MethodNode child) {
		child.parent = this;
		child.nextSibling = this.firstChild;
		this.firstChild = child;
	}
	
	/**
	 * Adds the child's time and count into this node and folds its children in, either by
	 * recursive merge or by moving them over. Example: 10 ms and 2 calls merged with 4 ms and 1
	 * call gives 14 ms and 3 calls.
	 */
	void merge(MethodNode child) {
		// A -1 unknown time on either side is first computed from its children.
		int time = child.totalTime == -1 ? child.getTotalTime() : child.totalTime;
		if (this.totalTime == -1)
			this.totalTime = getTotalTime();
		this.totalTime += time;
		this.invCount += child.invCount;
		MethodNode currChild = child.firstChild;
		while (currChild != null) {
			// The next sibling is saved first because addChild overwrites currChild.nextSibling.
			MethodNode nextChild = currChild.nextSibling;
			MethodNode existingChild = findChild(this.firstChild, currChild.stats);
			if (existingChild != null)
				existingChild.merge(currChild);
			else
				addChild(currChild);
			currChild = nextChild;
		}
	}
	
	/**
	 * Adds one to the depth of this node and of every descendant.
	 */
	void incrementDepth() {
		this.depth++;
		MethodNode currChild = this.firstChild;
		while (currChild != null) {
			currChild.incrementDepth();
			currChild = currChild.nextSibling;
		}
	}
	
	// lets checked exceptions from reading pass through undeclared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original Throwable is thrown as it is; the
		// RuntimeException return type lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}
}
