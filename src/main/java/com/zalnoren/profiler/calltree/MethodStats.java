/*
 * Aggregates one method's invocation counts and times, kept separately for non-system threads and
 * for system threads (the sys fields). It also keeps the call-tree nodes recorded for the method,
 * which are used for back traces. MethodNode serialises only the method's hash key, writing 0 when
 * there are no stats. When backTrace is set, printing walks the callers of the recorded nodes
 * level by level. Callers with the same method are grouped into one row, and each chain ends in a
 * thread row.
 */
package com.zalnoren.profiler.calltree;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.MethodRef;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class MethodStats implements Labels, DetailedPrintable {
	/**
	 * Positional names matching data[0..6] in printRow; THREAD_COLUMNS differs only in its first
	 * attribute name.
	 */
	private static final String[] METHOD_COLUMNS = {"method", "invCount", "totalTime", "ownTime", "sysInvCount", "sysTotalTime", "sysOwnTime"};
	private static final String[] THREAD_COLUMNS = {"thread", "invCount", "totalTime", "ownTime", "sysInvCount", "sysTotalTime", "sysOwnTime"};
	
	public final MethodRef method;
	public int invCount;
	public int totalTime;
	/**
	 * Both own times start at -1; of the code here, only the stream constructor sets them.
	 */
	public int ownTime = -1;
	public int sysInvCount;
	public int sysTotalTime;
	public int sysOwnTime = -1;
	
	public List children;
	
	static MethodStats fromRecord(DataChannel src, ProfileSession session) {
		MethodRef thread = session.findThread(src.available(), false);
		return session.getOptions().getMethodStats(thread);
	}
	
	/**
	 * An id of 0 maps to null stats, the value writeStats writes for a node without stats.
	 */
	static MethodStats readStats(DataInputStream src, int version, ProfileSession session) throws IOException {
		int threadId = src.readInt();
		if (threadId == 0)
			return null;
		MethodRef thread = session.getThreadAt(threadId);
		return session.getOptions().getMethodStats(thread);
	}
	
	static void writeStats(DataOutputStream dest, MethodStats stats) throws IOException {
		if (stats == null)
			dest.writeInt(0);
		else
			stats.writeMethodId(dest);
	}
	
	private void writeMethodId(DataOutputStream dest) throws IOException {
		dest.writeInt(this.method.hashKey);
	}
	
	MethodStats(MethodRef method) {
		this.method = method;
	}
	
	/**
	 * Streams older than version 0x50101 carry no system fields, so the sys counts stay 0 and
	 * sysOwnTime stays -1.
	 */
	MethodStats(DataInputStream src, int version, ProfileSession session) throws IOException {
		MethodRef method = session.getThreadAt(src.readInt());
		this.method = method;
		this.invCount = src.readInt();
		this.totalTime = src.readInt();
		this.ownTime = src.readInt();
		if (version >= 0x50101) {
			this.sysInvCount = src.readInt();
			this.sysTotalTime = src.readInt();
			this.sysOwnTime = src.readInt();
		}
	}
	
	/**
	 * Null is ignored, and the list is created only on first use.
	 */
	void addChild(MethodNode child) {
		if (child == null)
			return;
		if (this.children == null)
			this.children = new ArrayList();
		this.children.add(child);
	}
	
	/**
	 * Returns null, not an empty array, when no nodes are recorded. Nodes on system threads are
	 * dropped unless showSystem is set. Each node's root must hang from a ThreadNode.
	 */
	public MethodNode[] getVisibleNodes(boolean showSystem) {
		if (this.children == null || this.children.isEmpty())
			return null;
		ArrayList visible = new ArrayList(this.children.size());
		for (int i = 0; i < this.children.size(); i++) {
			MethodNode child = (MethodNode) this.children.get(i);
			ThreadNode thread = child.getThread();
			if (showSystem || !thread.thread.isSystemThread())
				visible.add(child);
		}
		return (MethodNode[]) visible.toArray(new MethodNode[visible.size()]);
	}
	
	/**
	 * Always writes all seven ints, in the order the stream constructor reads them for versions at
	 * or above 0x50101.
	 */
	public void write(DataOutputStream dest) throws IOException {
		dest.writeInt(this.method.hashKey);
		dest.writeInt(this.invCount);
		dest.writeInt(this.totalTime);
		dest.writeInt(this.ownTime);
		dest.writeInt(this.sysInvCount);
		dest.writeInt(this.sysTotalTime);
		dest.writeInt(this.sysOwnTime);
	}
	
	public void printTo(PrintStream dest, PrintOptions options) {
		printNode(dest, 2, options);
	}
	
	/**
	 * The same list is passed as both children and parents, so the first grouping step compares
	 * the recorded nodes themselves.
	 */
	private void printNode(PrintStream dest, int level, PrintOptions options) {
		printRow(dest, level, METHOD_COLUMNS, this.method.hashKey, this.invCount, this.totalTime, this.ownTime, this.sysInvCount, this.sysTotalTime, this.sysOwnTime);
		if (options.backTrace && this.children != null)
			printChildren(dest, level, this.children, this.children);
		XmlWriter.closeElement(dest, level, "method");
	}
	
	private static void printRow(PrintStream dest, int level, String[] columns, int method, int invCount, int totalTime, int ownTime, int sysInvCount, int sysTotalTime, int sysOwnTime) {
		String[] data = new String[columns.length];
		data[0] = ProfilerUtils.toUnsignedString(method);
		data[1] = Integer.toString(invCount);
		data[2] = Integer.toString(totalTime);
		data[3] = Integer.toString(ownTime);
		data[4] = Integer.toString(sysInvCount);
		data[5] = Integer.toString(sysTotalTime);
		data[6] = Integer.toString(sysOwnTime);
		XmlWriter.openElement(dest, level, "method", columns, data);
	}
	
	/**
	 * Entry j of allChildren is a recorded node, and entry j of allParents is the ancestor reached
	 * so far on its chain. Each unprocessed ancestor gathers every later entry with the same
	 * method (or null stats on both). It sums their recorded nodes into one row and then recurses
	 * on those ancestors' parents. Example: M is called twice from A (5 and 3 ms) and once from B
	 * (4 ms). The A row then shows 2 calls and 8 ms, and the B row 1 call and 4 ms.
	 */
	private static void printChildren(PrintStream dest, int level, List allChildren, List allParents) {
		boolean[] processed = new boolean[allParents.size()];
		for (int i = 0; i < allParents.size(); i++) {
			if (processed[i])
				continue;
			int[] stats = new int[6];
			Object item = allParents.get(i);
			if (item instanceof MethodNode) {
				MethodNode child = (MethodNode) item;
				List nextChildren = new ArrayList();
				List nextParents = new ArrayList();
				MethodStats currStats = child.stats;
				for (int j = i; j < allParents.size(); j++) {
					Object item2 = allParents.get(j);
					if (!(item2 instanceof MethodNode))
						continue;
					MethodNode child2 = (MethodNode) item2;
					if ((currStats == null && child2.stats == null) ||
							(currStats != null && child2.stats != null && currStats.method == child2.stats.method)) {
						MethodNode current = (MethodNode) allChildren.get(j);
						nextChildren.add(current);
						nextParents.add(child2.parent);
						// Marks the entry so that it is counted in only one group at this level.
						processed[j] = true;
						accumulate(current, stats);
					}
				}
				// Level 2 prints no row because printNode has already opened this method's
				// element. Ancestors with null stats print nothing and keep the same level.
				if (level != 2 && currStats != null) {
					int method = currStats.method.hashKey;
					printRow(dest, level, METHOD_COLUMNS, method, stats[0], stats[1], stats[2], stats[3], stats[4], stats[5]);
				}
				printChildren(dest, level + (currStats == null ? 0 : 1), nextChildren, nextParents);
				if (level != 2 && currStats != null)
					XmlWriter.closeElement(dest, level, "method");
			} else if (item instanceof ThreadNode) {
				ThreadNode thread = (ThreadNode) item;
				for (int j = i; j < allParents.size(); j++) {
					Object item2 = allParents.get(j);
					if (!(item2 instanceof ThreadNode))
						continue;
					ThreadNode thread2 = (ThreadNode) item2;
					if (thread.thread == thread2.thread) {
						MethodNode current = (MethodNode) allChildren.get(j);
						processed[j] = true;
						accumulate(current, stats);
					}
				}
				int method = thread.thread.hashKey;
				printRow(dest, level, THREAD_COLUMNS, method, stats[0], stats[1], stats[2], stats[3], stats[4], stats[5]);
				XmlWriter.closeElement(dest, level, "method");
			}
		}
	}
	
	/**
	 * Slots 3..5 take system-thread values and slots 0..2 the rest. Own time is totalTime minus
	 * the children's sum; for example, 10 with children of 4 and 3 gives 3.
	 */
	private static void accumulate(MethodNode method, int[] result) {
		ThreadNode thread = method.getThread();
		if (thread.thread.isSystemThread()) {
			result[3] += method.invCount;
			result[4] += method.totalTime;
			result[5] += method.totalTime - method.getTotalTime();
		} else {
			result[0] += method.invCount;
			result[1] += method.totalTime;
			result[2] += method.totalTime - method.getTotalTime();
		}
	}
	
	/**
	 * Prints the name, total time, own time and count, separated by options.separator; the system
	 * values are added only when includeSystem is set.
	 */
	public void printDetailsTo(PrintStream dest, PrintOptions options) {
		dest.print(toString());
		dest.print(options.separator);
		dest.print(this.totalTime + (options.includeSystem ? this.sysTotalTime : 0));
		dest.print(options.separator);
		dest.print(this.ownTime + (options.includeSystem ? this.sysOwnTime : 0));
		dest.print(options.separator);
		dest.print(this.invCount + (options.includeSystem ? this.sysInvCount : 0));
		dest.println();
	}
	
	/**
	 * The label getters delegate directly to the method reference.
	 */
	public String getHeader() {
		return this.method.getHeader();
	}
	
	public String getFooter() {
		return this.method.getFooter();
	}
	
	public String getCaption() {
		return this.method.getCaption();
	}
	
	public String getSubtitle() {
		return this.method.getSubtitle();
	}
	
	public String getNote() {
		return this.method.getNote();
	}
	
	public String toString() {
		return this.method.toString();
	}
}
