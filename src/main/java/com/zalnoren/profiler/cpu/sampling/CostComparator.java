/*
 * Orders method records by own time plus system own time, largest first, for cost listings; both
 * arguments must be MethodRecord instances.
 */
package com.zalnoren.profiler.cpu.sampling;

import java.util.Comparator;

final class CostComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		final MethodRecord leftRecord = (MethodRecord) o1;
		final MethodRecord rightRecord = (MethodRecord) o2;
		final int left = leftRecord.ownTime + leftRecord.sysOwnTime;
		final int right = rightRecord.ownTime + rightRecord.sysOwnTime;
		//reverse order
		return right - left;
	}
}
