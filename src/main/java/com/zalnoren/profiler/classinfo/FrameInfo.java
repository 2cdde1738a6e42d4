/*
 * Represents one stack frame as a method plus a line value, where -1, -2 and -3 mark unknown,
 * compiled and native locations. Instances come from the session's getSlot for a method and line,
 * read either from the agent channel, whose raw value lineFor maps through the method's line
 * table, or from a saved stream in the layout write produces. Label accessors delegate to the
 * method. equals and hashCode both depend on the same MethodRef instance and line.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.Metadata;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class FrameInfo implements Metadata, Printable {
/***********************************************************************************************************************
 * INITIALIZER & GETTER
 **********************************************************************************************************************/

	public final MethodRef method;
	/**
	 * A source line, or one of the negative markers that formatLine turns into labels.
	 */
	final int lineNumber;
	private static final String[] ATTRIBUTE_NAMES = new String[] { "method", "line" };

	public FrameInfo(MethodRef method, int lineNumber) {
		this.method = method;
		this.lineNumber = lineNumber;
	}

	/**
	 * In partialPackMode the line value is read with readBoolean, not readChar; either way it
	 * passes through lineFor before the session lookup.
	 */
	static FrameInfo read(DataChannel pipe, ProfileSession s, boolean partialPackMode) {
		int methodId = pipe.available();
		int lineNumber = partialPackMode ? pipe.readBoolean() : pipe.readChar();
		MethodRef meth = s.findThread(methodId, false);
		return s.getSlot(meth, lineFor(meth, lineNumber));
	}

	/**
	 * Saved lines are used as stored, with no line-table mapping, because write stores the already
	 * mapped value.
	 */
	static FrameInfo readFromStream(DataInputStream in, int version, ProfileSession s) throws IOException {
		int methodId = in.readInt();
		int lineNumber = in.readInt();
		return s.getSlot(s.getThreadAt(methodId), lineNumber);
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(method.hashKey);
		out.writeInt(lineNumber);
	}

	public void printTo(PrintStream out, PrintOptions opts) {
	}

	/**
	 * The method id is printed unsigned, and the line as a number or marker label.
	 */
	void printWithDepth(PrintStream out, int depth) {
		String[] v = new String[ATTRIBUTE_NAMES.length];
		v[0] = method == null ? null : ProfilerUtils.toUnsignedString(method.hashKey);
		v[1] = XmlWriter.escape(formatLine(getCount()));
		XmlWriter.element(out, depth, "frame", ATTRIBUTE_NAMES, v);
	}

	public String getTitle() {
		return method.getHeader();
	}

	public String getOwner() {
		return method.getCaption();
	}

	public int getCount() {
		return lineNumber;
	}

	public String getUrl() {
		return method.getFooter();
	}

	public String getHost() {
		return method.getSubtitle();
	}

	public String getFile() {
		return method.getNote();
	}

	/**
	 * Methods are compared through isSameMethod, whereas matches and equals need the very same
	 * MethodRef instance.
	 */
	public boolean isSameLocation(FrameInfo other) {
		if (!method.isSameMethod(other.method)) {
			return false;
		}
		if (lineNumber != other.lineNumber) {
			return false;
		}
		return true;
	}

	public boolean matches(FrameInfo other, boolean ignoreLines) {
		if (method != other.method) {
			return false;
		}
		if (!ignoreLines && lineNumber != other.lineNumber) {
			return false;
		}
		return true;
	}

	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof FrameInfo) {
			return matches((FrameInfo) other, false);
		}
		return false;
	}

	/**
	 * Frames that equals accepts share a method and line and so hash alike.
	 */
	public int hashCode() {
		return method.hashKey * 17 + lineNumber;
	}

	public String toString() {
		return format(true, true, true, false);
	}

	/**
	 * Produces "<method>:42", or "<method>(<caption>:42)" when printUrl is set.
	 */
	public String format(boolean printMethod, boolean printClass, boolean printSignature, boolean printUrl) {
		StringBuffer sb = new StringBuffer();
		sb.append(method.format(printMethod, printClass, printSignature, false));
		if (printUrl) {
			sb.append('(');
			sb.append(method.getCaption());
		}
		sb.append(':');
		sb.append(formatLine(getCount()));
		if (printUrl) {
			sb.append(')');
		}
		return sb.toString();
	}

	private static String formatLine(int lineNumber) {
		switch (lineNumber) {
			case -1:
				return NLSMessages.frameUnknown;

			case -2:
				return NLSMessages.frameCompiledMethod;

			case -3:
				return NLSMessages.frameNativeMethod;
		}
		return Integer.toString(lineNumber);
	}

	/**
	 * The line table holds flat (key, line) pairs, and the result is the line of the last pair
	 * whose key is at most the input. E.g. with {0,10, 5,12, 9,15} an input of 7 gives 12, 10
	 * gives 15 and 3 gives 10; negative inputs, a null method and a missing table return the input
	 * unchanged.
	 */
	private static int lineFor(MethodRef meth, int lineNumber) {
		if (lineNumber < 0 || meth == null || meth.lineTable == null) {
			return lineNumber;
		}
		// Binary search over the (key, line) pairs of the line table, then scan forward
		int index = 0;
		for (int d = meth.lineTable.length / 4; d > 0; d /= 2) {
			int key = meth.lineTable[2 * (index + d)];
			if (lineNumber > key) {
				index += d;
			} else if (lineNumber == key) {
				index += d;
				break;
			}
		}

		// The search counted pairs, so doubling yields the array position of that pair's key.
		index *= 2;
		while (index + 2 < meth.lineTable.length && lineNumber >= meth.lineTable[index + 2])
			index += 2;
		return meth.lineTable[index + 1];
	}
}
