package com.zalnoren.profiler.dump.monitor;

import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.heap.HeapObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what the threads of a monitors dump report about one object: its owner, how often it
 * was seen owned, and the threads waiting on it. ObjectMonitor is built from it.
 */
final class MonitorAggregate {

	/** The object whose monitor this is. */
	final HeapObject object;

	/** The first thread seen owning the monitor, or null if no thread owns it. */
	final ThreadInfo owner;

	/** How many times an owner was seen; zero for an unowned monitor. */
	int count;

	/**
	 * Waiters are kept in the order addWaiter saw them.
	 */
	private final List entryWaiters = new ArrayList();
	private final List notifyWaiters = new ArrayList();

	MonitorAggregate(HeapObject object, ThreadInfo owner) {
		this.object = object;
		this.owner = owner;
		// Starts at 1 for a known owner. MonitorsDump adds 1 for each further time the object is
		// listed as owned.
		this.count = owner == null ? 0 : 1;
	}

	/**
	 * A thread in monitor wait (status 2, flag bits ignored) waits to enter the monitor; any other
	 * waiting thread waits to be notified.
	 */
	void addWaiter(ThreadInfo thread, int status) {
		// 0xc000 clears bits 14 and 15. For example, 0x8002 counts as 2 and gives an entry waiter,
		// while 3 gives a notify waiter.
		if ((status & ~0xc000) == 2) {
			entryWaiters.add(thread);
		} else {
			notifyWaiters.add(thread);
		}
	}

	ThreadInfo[] entryWaiters() {
		// Returns a new array on each call, and an empty one when no thread waits.
		return (ThreadInfo[]) entryWaiters.toArray(new ThreadInfo[entryWaiters.size()]);
	}

	ThreadInfo[] notifyWaiters() {
		return (ThreadInfo[]) notifyWaiters.toArray(new ThreadInfo[notifyWaiters.size()]);
	}
}
