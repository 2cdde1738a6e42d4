/*
 * Holds per-method sampling totals (user and system, total and own) keyed by a method reference,
 * and moves them between a binary stream, an XML element and a separator-delimited text row. The
 * stream constructor reads fields in the order write emits them, and every label getter delegates
 * to the method reference.
 */
package com.zalnoren.profiler.cpu.sampling;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.memory.SortedIntSet;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class MethodRecord implements Labels, DetailedPrintable {
	private static final String[] FIELD_NAMES = {"method", "totalTime", "ownTime", "sysTotalTime", "sysOwnTime"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	public final MethodRef method;
	public int totalTime, ownTime, sysTotalTime, sysOwnTime;
	public SortedIntSet children;

	MethodRecord(MethodRef method) {
		super();
		this.method = method;
	}

	/**
	 * Reads fields in write's order; streams with a version below 0x00050101 carry only the key
	 * and total time, so own and system times stay zero.
	 */
	MethodRecord(final DataInputStream stream, final int version, ProfileSession session) throws IOException {
		super();
		this.method = session.getThreadAt(stream.readInt());
		this.totalTime = stream.readInt();
		if (version >= 0x00050101) {
			this.ownTime = stream.readInt();
			this.sysTotalTime = stream.readInt();
			this.sysOwnTime = stream.readInt();
		}
	}

	/**
	 * Creates the tick set on first use, so children stays null until a tick count has been added.
	 */
	void addTicks(final int ticks) {
		if (children == null) {
			children = new SortedIntSet();
		}
		children.add(ticks);
	}

	public void write(final DataOutputStream stream) throws IOException {
		// Only the method's hash key is stored; the stream constructor looks that key up in the
		// session.
		stream.writeInt(this.method.hashKey);
		stream.writeInt(this.totalTime);
		stream.writeInt(this.ownTime);
		stream.writeInt(this.sysTotalTime);
		stream.writeInt(this.sysOwnTime);
	}

	/**
	 * Writes one method element at depth 2 whose attributes pair FIELD_NAMES with the values by
	 * position, so both arrays must keep the same order.
	 */
	public void printTo(PrintStream stream, PrintOptions options) {
		final String[] values = new String[FIELD_NAMES.length];
		values[0] = ProfilerUtils.toUnsignedString(this.method.hashKey);
		values[1] = Integer.toString(totalTime);
		values[2] = Integer.toString(ownTime);
		values[3] = Integer.toString(sysTotalTime);
		values[4] = Integer.toString(sysOwnTime);
		XmlWriter.writeElement(stream, 2, "method", FIELD_NAMES, values); //$NON-NLS-1$
	}

	@Override
	public void printDetailsTo(PrintStream stream, PrintOptions options) {
		stream.print(toString());
		stream.print(options.separator);
		// System time is added only when the options ask for it; e.g. totalTime 30 and
		// sysTotalTime 5 prints 35 with includeSystem, otherwise 30.
		stream.print(totalTime + (options.includeSystem ? sysTotalTime : 0));
		stream.print(options.separator);
		stream.print(ownTime + (options.includeSystem ? sysOwnTime : 0));
		stream.println();
	}

	@Override
	public String getHeader() {
		return method.getHeader();
	}
	@Override
	public String getFooter() {
		return method.getFooter();
	}
	@Override
	public String getCaption() {
		return method.getCaption();
	}
	@Override
	public String getSubtitle() {
		return method.getSubtitle();
	}
	@Override
	public String getNote() {
		return method.getNote();
	}

	@Override
	public String toString() {
		return method.toString();
	}
}
