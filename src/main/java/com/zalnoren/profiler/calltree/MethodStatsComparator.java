/*
 * Sorts MethodStats by descending combined own time, system and non-system added together.
 */
package com.zalnoren.profiler.calltree;

import java.util.Comparator;

final class MethodStatsComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		MethodStats ms1 = (MethodStats) o1;
		MethodStats ms2 = (MethodStats) o2;
		return ms2.ownTime + ms2.sysOwnTime - ms1.ownTime - ms1.sysOwnTime;
	}
}
