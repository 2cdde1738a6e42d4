package com.zalnoren.profiler.records;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.model.ProfileSession;

/**
 * Represents a data record from the agent that includes three identifiers.
 */
public final class IdTriple implements Marker {
	/**
	 * The first identifier.
	 */
	public final int kind;
	/**
	 * The second identifier.
	 */
	public final int thread;
	/**
	 * The third identifier.
	 */
	public final int depth;

	/**
	 * Creates a new "id triple".
	 * 
	 * @param channel
	 *            the in channel from which the object should be initialised
	 * @param session
	 *            the current profile session object
	 */
	public IdTriple(DataChannel channel, ProfileSession session) {
		// The three ints are read in field order; this order must match the agent's record layout,
		// or every field shifts.
		this.kind = channel.readInt();
		this.thread = channel.readInt();
		this.depth = channel.readInt();
	}

	/**
	 * Returns string representation of this object.
	 * 
	 * @return string representation of this object
	 */
	public String toString() {
		// Prints as "kind(thread, depth)", for example 3(12, 0).
		return kind + "(" + thread + ", " + depth + ")";
	}
}
