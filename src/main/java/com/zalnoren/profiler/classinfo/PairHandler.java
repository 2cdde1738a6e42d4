package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.ProfileSession;

/**
 * A handler for "pair records". A pair record contains a pair of identifiers,
 * which are retrieved in their order of appearance.
 */
public final class PairHandler {

	/**
	 * Handles a pair record.
	 * 
	 * @param channel
	 *            the in channel from which the object should be initialised
	 * @param session
	 *            the current profile session object
	 */
	public static void handlePair(DataChannel channel, ProfileSession session) {
		// Java evaluates arguments left to right, so the first int read is the first argument;
		// splitting this into locals must keep that order.
		session.moveItem(channel.readInt(), channel.readInt());
	}
}
