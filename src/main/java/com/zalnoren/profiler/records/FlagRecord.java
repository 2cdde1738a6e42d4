package com.zalnoren.profiler.records;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.model.ProfileSession;

/**
 * Represents a data record from the agent that contains a boolean flag.
 */
public final class FlagRecord implements Marker {
	/**
	 * the <code>int</code> value read from the channel
	 */
	public final int value;
	/**
	 * the boolean flag value
	 */
	public final boolean flag;

	/**
	 * Creates a new "flag record".
	 * 
	 * @param channel
	 *            the in channel from which the object should be initialised
	 * @param session
	 *            the current profile session object
	 * @param flag
	 *            the boolean flag value
	 */
	public FlagRecord(DataChannel channel, ProfileSession session, boolean flag) {
		// The flag comes from the caller, not from the channel; only the int is read.
		this.flag = flag;
		// Exactly one int is consumed from the channel.
		this.value = channel.readInt();
	}
}
