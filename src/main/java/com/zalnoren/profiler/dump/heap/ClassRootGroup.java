/*
 * Collects ObjectRecord frames that share one ClassInfo and keeps a running byte total for the
 * group. Each addition also bumps counters on the owning HeapDump. Name, path, active state and
 * the descriptor strings all come from the ClassInfo, and the verbose flag picks which naming form
 * is used.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.classinfo.ClassInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of heap records belonging to one class.
 */
public final class ClassRootGroup implements NamedItem {
	public final List frames = new ArrayList();
	public final ClassInfo classInfo;
	public final boolean verbose;
	public int totalSize;
	
	ClassRootGroup(ClassInfo ci, boolean verbose) {
		this.classInfo = ci;
		this.verbose = verbose;
	}
	
	/**
	 * Each call updates the group and the dump together. For example, a 16-byte frame adds 16 to
	 * totalSize, 1 to heap.traceCount and 16 to heap.subRecordCount. Adding the same frame twice
	 * counts it twice.
	 */
	void addFrame(ObjectRecord frame, HeapDump heap) {
		this.frames.add(frame);
		this.totalSize += frame.getByteSize();
		++heap.traceCount;
		heap.subRecordCount += frame.getByteSize();
	}
	
	public String getName() {
		return classInfo.getName();
	}

	public String getDescription() {
		return classInfo.simpleNameFor(verbose);
	}

	public String getPath() {
		return classInfo.getPath();
	}

	public boolean isActive() {
		return classInfo.isActive();
	}
	
	public String getDescriptor() {
		return classInfo.nameFor(verbose);
	}
	
	/**
	 * Two groups are equal only when they refer to the same ClassInfo instance and have the same
	 * verbose flag, so the frames and totals are ignored.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ClassRootGroup) {
			ClassRootGroup other = (ClassRootGroup)obj;
			return this.classInfo == other.classInfo && this.verbose == other.verbose;
		}
		return false;
	}
}
