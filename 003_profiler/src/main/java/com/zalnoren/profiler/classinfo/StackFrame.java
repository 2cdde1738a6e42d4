/*
 * Pairs a method with a line number as one stack frame, with instances handed out by
 * ProfileData.getFrame. Frames from the live channel map their raw line through the method's line
 * table in lineFor before that lookup, while frames from a saved stream use the stored line
 * unchanged; write stores the line the frame holds. Lines -1, -2 and -3 mark unknown, compiled and
 * native frames and are shown as text labels.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.data.FrameData;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.Printable;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class StackFrame implements FrameData, Printable {
	private static final String[] ATTRIBUTE_NAMES = { "method", //$NON-NLS-1$
			"line" //$NON-NLS-1$
	};

	public final StackFrame2 method;

	final int line;

	public StackFrame(StackFrame2 method, int line) {
		this.method = method;
		this.line = line;
	}

	/**
	 * Read StackFrame info from the record storage.
	 */
	static StackFrame fromReader(DataChannel reader, ProfileData profile, boolean tinyLines) {
		int methodId = reader.readId();
		// tinyLines selects a 16-bit line field instead of a 32-bit one.
		int line = tinyLines ? reader.readShort() : reader.readInt();

		StackFrame2 method = profile.getMethodInfo(methodId, false);

		int realLine = lineFor(method, line);
		return profile.getFrame(method, realLine);
	}

	static StackFrame fromStream(DataInputStream in, int version, ProfileData profile) {
		try {
			int methodId = in.readInt();
			int line = in.readInt();

			StackFrame2 method = profile.getMethodInfo(methodId);
			return profile.getFrame(method, line);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(method.id);
		out.writeInt(line);
	}

	public void print(PrintStream out, PrintOptions opts) {
	}

	void printWithIndent(PrintStream out, int indent) {
		String[] values = new String[ATTRIBUTE_NAMES.length];
		values[0] = method == null ? null : ProfilerUtils.toUnsignedString(method.id);
		values[1] = lineLabel(getLine());
		XmlWriter.writeElement(out, indent, "frame", ATTRIBUTE_NAMES, values); //$NON-NLS-1$
	}

	public String getPackageName() {
		return method.getPackageName();
	}

	public String getClassSimpleName() {
		return method.getOwnerName();
	}

	public int getLine() {
		return line;
	}

	private static int lineFor(StackFrame2 method, int line) {
		if (line >= 0 && method != null && method.lineNumbers != null) {
			int array[] = method.lineNumbers;

			// Binary search
			int i = 0;
			int d = array.length / 4;

			while (d > 0) {
				int v = array[2 * (i + d)];
				if (line > v)
					i += d;
				else if (line == v) {
					i += d;
					break;
				}

				d /= 2;
			}

			i *= 2;
			while (i + 2 < array.length && line >= array[i + 2])
				i += 2;

			return array[i + 1];
		} else
			return line;
	}

	public String getMethodName() {
		return method.getClassName();
	}

	public String getDescriptor() {
		return method.getMethodName();
	}

	public String getAccess() {
		return method.getSignature();
	}

	/**
	 * Compares methods through StackFrame2.matches, unlike the two-argument form, which needs the
	 * very same method object.
	 */
	public boolean matches(StackFrame frame) {
		if (!method.matches(frame.method))
			return false;

		if (line != frame.line)
			return false;

		return true;
	}

	public boolean matches(StackFrame frame, boolean ignoreLine) {
		if (method != frame.method)
			return false;

		if (!ignoreLine && line != frame.line)
			return false;

		return true;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		else if (o instanceof StackFrame)
			return matches((StackFrame) o, false);
		else
			return false;
	}

	/**
	 * Uses the method id and line, the parts that equals compares.
	 */
	public int hashCode() {
		return 17 * method.id + line;
	}

	public String toString() {
		return format(true, true, true, false);
	}

	/**
	 * Produces the method text, then optionally the owner name in parentheses around :line, where
	 * the line is a number or a label from lineLabel.
	 */
	public String format(boolean showPackage, boolean showClass, boolean showMethod,
			boolean showLoader) {
		StringBuffer buffer = new StringBuffer();

		buffer.append(method.format(showPackage, showClass, showMethod, false));

		if (showLoader)
			buffer.append('(').append(method.getOwnerName());

		buffer.append(':').append(lineLabel(getLine()));

		if (showLoader)
			buffer.append(')');

		return buffer.toString();
	}

	private static String lineLabel(int line) {
		switch (line) {
			case -1:
				return NLSMessages.frameUnknown;

			case -3:
				return NLSMessages.frameNativeMethod;

			case -2:
				return NLSMessages.frameCompiledMethod;

			default:
				return Integer.toString(line);
		}
	}

	/** Rethrows any throwable, checked or not, without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
