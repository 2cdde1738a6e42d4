package com.zalnoren.profiler.vm;

/**
 * The VM figures of one moment: memory, thread, loader and class counts and the cumulative GC and
 * CPU times. VmPoint copies them into a point, and VmSession turns the cumulative ones into deltas.
 */
public final class VmSnapshot {
	/**
	 * Live counts are int while the cumulative moved and freed counts are long.
	 */
	public final int liveBytes;
	public final long movedBytes;
	public final long freedBytes;
	public final int liveInsts;
	public final long movedInsts;
	public final long freedInsts;
	public final int arrayBytes;
	public final int arrayInsts;
	public final int totalThreads;
	public final int classLoaders;
	public final int loadedClasses;
	public final int unloadedClasses;
	public final int gcActivity;
	public final int cpuTime;

	/**
	 * Arguments follow the field order. Bytes and instances each come as live, moved and freed,
	 * where only live is an int, so swapping two long arguments still compiles and goes unnoticed.
	 */
	public VmSnapshot(int liveBytes, long movedBytes, long freedBytes,
			int liveInsts, long movedInsts, long freedInsts,
			int arrayBytes, int arrayInsts, int totalThreads,
			int classLoaders, int loadedClasses, int unloadedClasses,
			int gcActivity, int cpuTime) {
		this.liveBytes = liveBytes;
		this.movedBytes = movedBytes;
		this.freedBytes = freedBytes;
		this.liveInsts = liveInsts;
		this.movedInsts = movedInsts;
		this.freedInsts = freedInsts;
		this.arrayBytes = arrayBytes;
		this.arrayInsts = arrayInsts;
		this.totalThreads = totalThreads;
		this.classLoaders = classLoaders;
		this.loadedClasses = loadedClasses;
		this.unloadedClasses = unloadedClasses;
		this.gcActivity = gcActivity;
		this.cpuTime = cpuTime;
	}
}
