/*
 * Adds two int running sums to a TotalCounter; they grow through addTotals and are read back by
 * the static getters. formatRange prints a single number when both ends agree, and otherwise binds
 * both into the abstractViewTotal3 message.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ui.treetable.TotalCounter;

import org.eclipse.osgi.util.NLS;

/**
 * Performs an aggregation of two integer values.
 */
final class PairTotals extends TotalCounter
{

	/**
	 * The first value total counter.
	 */
	private int first;

	/**
	 * The second value total counter.
	 */
	private int second;

	private static String formatTotal(final long long1, final long long2)
	{
		if (long2 == long1)
        {
			return ProfilerUtils.numberFormat.format(long1);
        }
		// The second argument fills the first message slot, so formatRange(100, 250) binds 250 and
		// then 100.
		final Object as[] = new Object[2];
		as[0] = ProfilerUtils.numberFormat.format(long2);
		as[1] = ProfilerUtils.numberFormat.format(long1);
		return NLS.bind(NLSMessages.abstractViewTotal3, as);
	}

	PairTotals(final int count)
	{
		super(count);
	}

	private void addTotals(int first1, int second1)
	{
		// The sums are int and wrap around on overflow.
		first += first1;
		second += second1;
	}

	static void addTotals(PairTotals pairTotals, int first, 
						int second)
	{
		pairTotals.addTotals(first, second);
	}

	static int getTotalSecond(final PairTotals pairTotals)
	{
		return pairTotals.second;
	}

	static int getTotalFirst(final PairTotals pairTotals)
	{
		return pairTotals.first;
	}

	static String formatRange(final long startLong, final long endLong)
	{
		return (PairTotals.formatTotal(startLong, endLong));
	}
}
