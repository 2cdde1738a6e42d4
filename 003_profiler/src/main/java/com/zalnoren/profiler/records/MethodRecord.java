/*
 * Holds one method entry or exit event as a kind, a depth and resolved class and method names. It
 * is built either from given values or read from the channel, where the id is resolved through the
 * profile, with unknown-class and unknown-method placeholders when there is no match. The entry
 * and exit counters stay public and mutable for callers to update.
 */
package com.zalnoren.profiler.records;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.classinfo.StackFrame2;

public final class MethodRecord implements Marker {
	public final byte kind;

	public final String className;
	public final String methodName;
	public final int depth;

	public int entryCount;
	public int exitCount;

	public MethodRecord(byte kind, String className, String methodName, int depth) {
		this.kind = kind;
		this.className = className;
		this.methodName = methodName;
		this.depth = depth;
	}
	
	public MethodRecord(DataChannel reader, ProfileData profile) {
		kind = reader.readByte();
		// Depth comes from a single byte, so it is sign-extended and stays within -128 to 127.
		depth = reader.readByte();

		final int classId = reader.readId();
		final StackFrame2 jniMethod = profile.getMethod(classId);
		if (jniMethod == null) {
			className = NLSMessages.unknownClass;
			methodName = NLSMessages.unknownMethod;
		} else {
			className = jniMethod.qualifiedClassName();
			methodName = jniMethod.getMethodName();
		}
	}

	public String toString() {
		// Kind 1 prints as ENTRY and every other kind prints as EXIT.
		return new StringBuffer().
		append(className).append(' ').append(methodName).
		append(kind == 1 ? " ENTRY " : " EXIT ").append(depth).
		toString();
	}
	
	public String getQualifiedName() {
		return new StringBuffer().append(className).append(' ').append(methodName).toString();
	}
}
