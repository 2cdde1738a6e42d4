package com.zalnoren.profiler.records;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.MethodRef;

/**
 * A data record from the agent indicating the entry or exit from a method, as
 * well as the recursion level.
 */
public final class MethodEvent implements Marker {
	/**
	 * The kind of the event: 1 for entry, otherwise exit.
	 */
	public final byte kind;
	/**
	 * The full name of the class that contains the method.
	 */
	public final String className;
	/**
	 * The method name and signature.
	 */
	public final String methodName;
	/**
	 * The method's recursion depth.
	 */
	public final int depth;

	/**
	 * Entry and exit counters are not set by either constructor and start at zero.
	 */
	public int entries;
	public int exits;

	/**
	 * Creates a new entry/exit event.
	 * 
	 * @param kind
	 *            kind of the event (entry or exit)
	 * @param className
	 *            the class full name
	 * @param methodName
	 *            the method name and signature
	 * @param depth
	 *            of the recursion
	 */
	public MethodEvent(byte kind, String className, String methodName, int depth) {
		this.kind = kind;
		this.className = className;
		this.methodName = methodName;
		this.depth = depth;
	}

	/**
	 * Creates a new method event.
	 * 
	 * @param channel
	 *            the in channel from which the object should be initialised
	 * @param session
	 *            the current profile session object
	 */
	public MethodEvent(DataChannel channel, ProfileSession session) {
		// Kind and depth are each a single byte, so the depth is limited to the byte range.
		this.kind = channel.readByte();
		this.depth = channel.readByte();

		// The method reference is looked up by the channel value; an unknown reference yields
		// placeholder names rather than null.
		MethodRef ref = session.getRecord(channel.available());
		if (ref == null) {
			this.className = NLSMessages.unknownClass;
			this.methodName = NLSMessages.unknownMethod;
		} else {
			this.className = ref.getClassFullName();
			this.methodName = ref.getSubtitle();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// Any kind other than 1 prints as EXIT.
		return className + ' ' + methodName + ((kind == 1) ? " ENTRY " : " EXIT ") + depth;
	}

	/**
	 * Returns the fully-qualified name of the method.
	 * 
	 * @return the fully-qualified name of the method
	 */
	public String getQualifiedName() {
		return className + ' ' + methodName;
	}
}
