package com.zalnoren.profiler.calltree;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.data.HeapFrame;
import com.zalnoren.profiler.data.Printable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.StackFrame2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Represents a call node. This information is collected
 * only when CPU timing is used. Contains method's statistics.
 */
public final class CallNode implements HeapFrame, Printable {
	
	/**
	 * Column titles for XML printing.
	 */
	private static final String[] columnNames = {
		"method",
		"invCount",
		"totalTime",
	};

	/**
	 * Time spent under this node including all invocations.
	 */
	public int totalTime = -1;
	
	/**
	 * Total number of invocations of this method in its parent node.
	 */
	public int invocationCount;
	
	/**
	 * The call depth.
	 */
	public short depth;
	
	/**
	 * The statistics of the invoked method.
	 */
	public MethodStats method;
	
	/**
	 * Either a parent call node, or a root
	 * data frame.
	 */
	public Object parent;
	
	/**
	 * Next node in the List of child nodes
	 * of the parent.
	 */
	public CallNode nextSibling;
	
	/**
	 * First element of the List of child nodes
	 * of the current node.
	 */
	public CallNode firstChild;
	
	/**
	 * Creates a node from a profiler's trace.
	 * @param r the record to read.
	 * @param profiler the profiler data the node belongs to.
	 */
	public static void addCall(final DataChannel r, final ProfileData profiler) {
		// The lock is held across the thread lookup and the node creation, so the thread's roots
		// never see a half-built node.
		synchronized (profiler.getLock()) {
			ThreadData data = ThreadData.fromRecord(r, profiler);
			new CallNode(r, profiler, data);
		}
	}

	/**
	 * Parses call stack and adds all nodes.
	 * @param r the record to read.
	 * @param profiler the profiler data the nodes belong to.
	 */
	public static void addCalls(final DataChannel r, final ProfileData profiler) {
		synchronized (profiler.getLock()) {
			// The depth count comes first in the record, before the thread key; reading it after
			// the thread would misparse the record.
			int depth = r.readCount();
			ThreadData data = ThreadData.fromRecord(r, profiler);

			// Each iteration consumes one frame from the record and registers it as a root of the
			// thread, so the loop count must match the frames written.
			for (int i = 0; i < depth; i++) {
				new CallNode(r, profiler, data);
			}
		}
	}
	
	/**
	 * Gets a node from the specified stream.
	 *
	 * @param stream    the stream to read from
	 * @param version   the version of the file format
	 * @param profiler  the profiler that is reading these ids
	 * @return the node, or <code>null</code> at the end marker of a child list.
	 */
	static CallNode readNode(final DataInputStream stream, final int version, final ProfileData profiler) throws IOException {
		// A depth of -1 is the end marker that writeTo emits after each child list, which is why a
		// real node can never be stored with depth -1.
		short depth = stream.readShort();
		if (depth == -1) {
			return null;
		}
		
		// The lock is taken per node, so a deep tree re-enters it once per level through the
		// recursive constructor.
		synchronized (profiler.getLock()) {
			return new CallNode(stream, version, profiler, depth);
		}
	}

	/**
	 * Ctor for a root call node.
	 * @param data the key of the containing thread
	 */
	public CallNode(final ThreadData data) {
		parent = data;
	}
	
	/**
	 * Ctor from a normal record.
	 * @param r the record to read.
	 * @param data the data in which the method is registered.
	 * @param threadData the thread information for the parent thread.
	 */
	private CallNode(final DataChannel r, final ProfileData data, final ThreadData threadData) {
		// The depth is one unsigned byte on the wire, so only 0 to 255 arrive here; the mask keeps
		// values above 127 from turning negative.
		depth = (short)(r.readByte() & 0xFF);
		method = MethodStats.fromRecord(r, data);
		totalTime = r.readCount();
		invocationCount = 1;
		
		// A negative time from the record is clamped to 0 so that -1 keeps meaning "not yet
		// computed" for sumTotalTime.
		if (totalTime < 0) {
			totalTime = 0;
		}
		
		// Ownership passes to the thread data here; the node has no parent until the thread links
		// it.
		threadData.addRoot(this);
	}

	/**
	 * This constructor initializes the call frame from an existing serialization.
	 * It also reads all child frames.
	 *
	 * @param stream    the stream to read from
	 * @param version   the version of the file format
	 * @param profiler  the profiler that is reading these ids
	 * @param depth     the already read depth of the node
	 */
	private CallNode(final DataInputStream stream, final int version, final ProfileData profiler, short depth) throws IOException {
		this.depth = depth;
		method = MethodStats.read(stream, version, profiler);
		totalTime = stream.readInt();
		invocationCount = stream.readInt();
		
		// Children are appended in stream order through last, unlike addChild, which prepends, so
		// a written tree reads back in the same sibling order.
		CallNode last = null;
		CallNode next;
		// Reading recurses once per level, so a very deep stored tree deepens the Java stack to
		// match.
		while ((next = readNode(stream, version, profiler)) != null) {
			next.parent = this;
			
			if (last == null) {
				firstChild = next;
			} else {
				last.nextSibling = next;
			}
			
			last = next;
		}
	}

	/**
	 * Writes this node and its children, followed by an end marker.
	 * @param stream the stream to write to.
	 */
	public void writeTo(final DataOutputStream stream) throws IOException {
		stream.writeShort(depth);
		MethodStats.writeRef(stream, method);
		stream.writeInt(totalTime);
		stream.writeInt(invocationCount);
		
		// Children are written depth-first before the -1 marker, mirroring the read loop in the
		// stream constructor.
		for (CallNode child = firstChild; child != null; child = child.nextSibling) {
			child.writeTo(stream);
		}
		
		stream.writeShort(-1);
	}
	
	/**
	 * Prints this call node and its children to an XML element.
	 * @param out the stream to print to.
	 * @param _options options for the printing.
	 */
	public void print(final PrintStream out, final PrintOptions _options) {
		printNode(out, 3);
	}
	/**
	 * Prints this call node and its children to an XML element.
	 * @param out the stream to print to.
	 * @param indent the indentation level.
	 */
	private void printNode(final PrintStream out, final int indent) {
		String[] values = new String[columnNames.length];
		// A null method gives a null id value for the first column.
		values[0] = method == null ? null :ProfilerUtils.toUnsignedString(method.frame.id);
		values[1] = Integer.toString(invocationCount);
		values[2] = Integer.toString(totalTime);
		XmlWriter.writeStart(out, indent, "time", columnNames, values);
		
		for (CallNode child = firstChild; child != null; child = child.nextSibling) {
			child.printNode(out, indent + 1);
		}
		XmlWriter.writeEnd(out, indent, "time");
	}
	
	public String getClassName() {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return method.getClassName();
	}

	public String getMethodName() {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return method.getMethodName();
	}

	public String getSignature() {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return method.getSignature();
	}

	public String getPackageName() {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return method.getPackageName();
	}

	public String getSourceName() {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return method.getSourceName();
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return method.toString();
	}

	public String format(boolean includeSig, boolean includePackage, 
			boolean useColumnSeparator, boolean includeLoader) {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return method.frame.format(includeSig, includePackage, useColumnSeparator, includeLoader);
	}

	public String getFullName() {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return method.frame.qualifiedClassName();
	}

	public String getShortName() {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return method.frame.simpleClassName();
	}

	public String getSymbolName() {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return StackFrame2.packageOf(method.frame);
	}

	public String getPathName() {
		if (method == null) {
			return NLSMessages.unknownMethod;
		}
		return StackFrame2.classLoaderOf(method.frame);
	}
	
	/**
	 * @return the invoked methods
	 */
	public CallNode[] getChildren() {
		CallNode child = firstChild;
		// The sibling list is walked twice, once to size the array and once to fill it; the list
		// must not change in between.
		CallNode[] children = new CallNode[countSiblings(child)];
		for (int i = 0; child != null; i++) {
			children[i] = child;
			child = child.nextSibling;
		}
		return children;
	}

	/**
	 * Counts the given node and its following siblings.
	 * @param node the first node to count.
	 * @return the number of nodes.
	 */
	private static int countSiblings(CallNode node) {
		int count = 0;
		while (node != null) {
			count++;
			node = node.nextSibling;
		}
		return count;
	}

	/**
	 * Returns the summed total time of the child nodes.
	 * @return the total time of the children.
	 */
	public int getTotalTime() {
		return sumTotalTime(firstChild);
	}

	/**
	 * Sums the total times of the node and its following siblings.
	 * Missing times are computed from the children and stored.
	 * @param node the first node to sum.
	 * @return the summed time.
	 */
	static int sumTotalTime(CallNode node) {
		int sum = 0;
		while (node != null) {
			// A stored -1 means the time is unknown and is replaced by the sum of the children,
			// e.g. children of 3 and 5 give 8.
			int child = node.totalTime;
			if (child == -1) {
				child = node.getTotalTime();
				node.totalTime = child;
				// A node whose time was filled in is counted as invoked at least once.
				if (node.invocationCount == 0) {
					node.invocationCount++;
				}
			}
			sum += child;
			node = node.nextSibling;
		}
		return sum;
	}

	/**
	 * Returns the summed total time of the child nodes,
	 * filling in missing times in the whole subtree.
	 * @return the total time of the children.
	 */
	int getTotalCount() {
		return sumTotalCount(firstChild);
	}

	/**
	 * Sums the total times of the node and its following siblings,
	 * visiting every subtree and filling in missing times.
	 * @param node the first node to sum.
	 * @return the summed time.
	 */
	private static int sumTotalCount(CallNode node) {
		int sum = 0;
		while (node != null) {
			// Unlike sumTotalTime, this recurses into every subtree even when the node already has
			// a time, so nested -1 values deeper down are filled too.
			int child = node.getTotalCount();
			if (node.totalTime == -1) {
				node.totalTime = child;
				if (node.invocationCount == 0) {
					node.invocationCount = 1;
				}
			}
			sum += node.totalTime;
			node = node.nextSibling;
		}
		return sum;
	}

	/**
	 * Searches for the specified child.
	 * @param node the first child of the parent.
	 * @param method the method to search for.
	 * @return the corresponding node or <code>null</code> if none exists. 
	 */
	static CallNode findChild(CallNode node, MethodStats method) {
		while (node != null) {
			// Matching is by identity of the MethodStats object, not by equal frames.
			if (node.method == method) {
				return node;
			}
			node = node.nextSibling;
		}
		return null;
	}
	
	/**
	 * Creates the parent of this node, if it doesn't exist.
	 * Makes this call node a child.
	 * @param data the thread of the created parent.
	 * @return the parent node.
	 */
	CallNode ensureParent(ThreadData data) {
		// When the parent is not a call node, a synthetic root one level up is created and this
		// node becomes its only child; the old parent is replaced.
		if (!(parent instanceof CallNode)) {
			//create the missing root node
			CallNode root = new CallNode(data);
			root.invocationCount = 1;
			// For a node at depth 0 the new root gets depth -1, the same value used as the end
			// marker in the stream.
			root.depth = (short)(depth - 1);
			root.addChild(this);
		}
		return (CallNode)parent;
	}

	/**
	 * Gets the parent thread of this call node.
	 * @return the parent thread data.
	 */
	public ThreadData getThreadData() {
		CallNode root = getRoot();
		return root.parent instanceof ThreadData ? (ThreadData)root.parent : null;
	}
	
	/**
	 * Returns the root of the subtree containing this node.
	 * @return the root call node.
	 */
	public CallNode getRoot() {
		CallNode root = this;
		while (root.parent instanceof CallNode) {
			root = (CallNode)root.parent;
		}
		return root;
	}

	/**
	 * Adds a child node to the current node.
	 * Does not check if the node already exists.
	 * @param child the child to add.
	 */
	public void addChild(final CallNode child) {
		child.parent = this;
		// The child is prepended, so siblings end up in reverse order of addition, and any
		// previous sibling link of the child is overwritten.
		child.nextSibling = firstChild;
		firstChild = child;
	}

	/**
	 * Merge the time from the specified node into this and all its children.
	 * @param node the node to merge.
	 */
	void mergeFrom(CallNode node) {
		// Merging adds totals; a -1 unknown time on either side is first computed from its children.
		int time = node.totalTime == -1 ? node.getTotalTime() : node.totalTime;
		if (totalTime == -1) {
			totalTime = getTotalTime();
		}
		totalTime += time;
		invocationCount += node.invocationCount;
		node = node.firstChild;
		while (node != null) {
			CallNode child = node;
			// The next sibling is read before the child can be relinked by addChild, which
			// overwrites nextSibling.
			node = node.nextSibling;
			
			CallNode match = findChild(firstChild, child.method);
			if (match != null) {
				match.mergeFrom(child);
			} else {
				// Unmatched children are moved, not copied, so the source node's tree is no longer
				// intact after the merge.
				addChild(child);
			}
		}
	}
	/**
	 * Increments the depth of this node and all its subnodes.
	 */
	void incrementDepth() {
		depth++;
		for (CallNode child = firstChild; child != null; child = child.nextSibling) {
			child.incrementDepth();
		}
	}
}
