/*
 * A named monitor with a numeric id, not tied to any heap object. It appends the name and id after
 * the shared MonitorRecord fields in both serialized forms, and writes them as a raw child element
 * in XML. Its type code is 2, which selects this class when MonitorsDump reads a typed record.
 */
package com.zalnoren.profiler.dump.monitor;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Raw monitor.
 */
public final class RawMonitor extends MonitorRecord {

	private static final String[] rawFieldNames = {"rawID", "name"}; //$NON-NLS-1$ //$NON-NLS-2$

	/** The name of this monitor. */
	public final String name;

	/** The monitor numerical id. */
	public final int rawId;

	RawMonitor(DataChannel reader, ProfileSession data) {
		super(reader, data);
		// The channel carries the name before the id. The stream form keeps the same order, using
		// UTF for the name and an int for the id, to match write.
		this.name = reader.readString();
		this.rawId = reader.readId();
	}

	RawMonitor(DataInputStream in, int fmt, ProfileSession data) throws IOException {
		super(in, fmt, data);
		this.name = in.readUTF();
		this.rawId = in.readInt();
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeUTF(this.name);
		out.writeInt(this.rawId);
	}

	public void printTo(PrintStream p, PrintOptions opts) {
		super.printTo(p, opts);
		String[] values = new String[rawFieldNames.length];
		values[0] = ProfilerUtils.toUnsignedString(this.rawId);
		// Only the name is escaped, because it is free text that may contain XML-special
		// characters.
		values[1] = XmlWriter.escape(this.name);
		XmlWriter.writeEmptyTag(p, 3, "raw", rawFieldNames, values); //$NON-NLS-1$
		XmlWriter.closeTag(p, 2, "monitor"); //$NON-NLS-1$
	}

	public String toString() {
		// Text is the formatted name and id followed by the raw-monitor suffix message.
		return Signatures.formatObjectId(this.name, this.rawId) + NLSMessages.dumpMonitorsRawMonitor;
	}

	byte typeCode() {
		return 2;
	}

}
