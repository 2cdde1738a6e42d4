package com.zalnoren.profiler.records;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.model.ProfileSession;

/**
 * Represents a data record from the agent that contains an <code>int</code>
 * value.
 */
public final class IntRecord implements Marker {
	/**
	 * The <code>int</code> value.
	 */
	public final int value;

	/**
	 * Creates a new "int record".
	 * 
	 * @param channel
	 *            the in channel from which the object should be initialised
	 * @param session
	 *            the current profile session object
	 */
	public IntRecord(DataChannel channel, ProfileSession session) {
		// Consumes exactly one int from the channel; the session is accepted but not used.
		this.value = channel.readInt();
	}
}
