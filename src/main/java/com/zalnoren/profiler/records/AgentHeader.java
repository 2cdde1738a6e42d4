package com.zalnoren.profiler.records;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import lombok.SneakyThrows;

import org.eclipse.osgi.util.NLS;

/**
 * Represents a data record from the agent that contains a profiler header.
 */
public final class AgentHeader implements Marker, DetailedPrintable {
	/**
	 * Whether the agent uses the JVMTI interface.
	 */
	public final boolean jvmti;
	/**
	 * The size of the identifiers.
	 */
	public final int idSize;
	/**
	 * A flag byte read from the agent header.
	 */
	public boolean extraFlag;

	/**
	 * The agent's tick count at connection time.
	 */
	public final int remoteConnectTicks;
	/**
	 * The time stamp when this agent header was submitted to the profiler.
	 */
	public final long connectTime;
	/**
	 * The local time stamp at which the agent started.
	 */
	public final long startTime;
	/**
	 * The VM kind.
	 */
	public final int vmKind;
	/**
	 * The VM type.
	 */
	public final int vmType;
	/**
	 * The major number of the JVM version.
	 */
	public final int vmVerMajor;
	/**
	 * The minor number of the JVM version.
	 */
	public final int vmVerMinor;

	/**
	 * Capability flags derived from the VM kind and version.
	 */
	public boolean entryTracked;
	public boolean exitTracked;
	public boolean loaderTracked;
	/**
	 * False for IBM J9 2.0, whose class loader data is not usable.
	 */
	public boolean classesUsable;
	public boolean allocTracked;

	/**
	 * Reads just the header part of an agent status record.
	 * 
	 * @param channel
	 *            the in channel from which the object should be initialised
	 * @throws IOException
	 *             if unsupported header is detected
	 */
	public AgentHeader(DataChannel channel) throws IOException {
		// The header string is zero-terminated; the version strings below must match exactly, so
		// any other agent release is rejected.
		String headerString = readString(channel);
		if (headerString.equals("JAVA PROFILER AGENT (JVMTI) 6.4")) {
			this.jvmti = true;
		} else if (headerString.equals("JAVA PROFILER AGENT (JVMPI) 6.4")) {
			this.jvmti = false;
		} else {
			this.jvmti = false;
			// Distinguishes a known agent with an unsupported version from a peer that is not a
			// profiler agent at all.
			if (headerString.startsWith("JAVA PROFILER AGENT")) {
				throw new IOException(NLSMessages.agentUnsupportedVersion + headerString);
			} else {
				throw new IOException(NLSMessages.agentUnknown);
			}
		}
		this.idSize = channel.readInt();
		// Only 4-byte identifiers are accepted, since every id in the records is read with
		// readInt.
		if (this.idSize != 4) {
			throw new IOException("Illegal identifier size: " + this.idSize);
		}
		this.remoteConnectTicks = channel.readInt();
		// The start time is derived by subtracting the agent's tick count from the local clock at
		// connection, e.g. 1000000 - 2500 = 997500.
		this.connectTime = System.currentTimeMillis();
		this.startTime = this.connectTime - this.remoteConnectTicks;
		this.vmKind = channel.readInt();
		this.vmType = channel.readInt();
		this.vmVerMajor = channel.readInt();
		this.vmVerMinor = channel.readInt();
		// Read last from the wire; this byte is not written by write, so it is not restored from a
		// saved model.
		this.extraFlag = channel.readByte() != 0;
		// Must run after vmKind, vmVersion and jvmti are set, because the flags are derived from
		// them.
		computeFlags();
	}

	/**
	 * Loads the status record from the referred stream, which must mirror the
	 * format of this class's <code>write</code> method.
	 * 
	 * @param stream
	 *            the in channel from which the object should be initialised
	 * @param version
	 *            the version of the model
	 */
	@SneakyThrows
	public AgentHeader(DataInputStream stream, int version) {
		// Models older than this version have no jvmti field, so it defaults to false.
		if (version >= 393217) {
			this.jvmti = stream.readBoolean();
		} else {
			this.jvmti = false;
		}
		// Field order must mirror write exactly; extraFlag is not stored and stays false here.
		this.idSize = stream.readInt();
		this.remoteConnectTicks = stream.readInt();
		this.connectTime = stream.readLong();
		this.startTime = stream.readLong();
		this.vmKind = stream.readInt();
		this.vmType = stream.readInt();
		this.vmVerMajor = stream.readInt();
		this.vmVerMinor = stream.readInt();

		this.computeFlags();
	}

	/**
	 * Derives the capability flags from the VM kind and version.
	 */
	private void computeFlags() {
		boolean j9 = this.vmKind == 2;
		// Only J9 version 2.0 exactly counts; other J9 versions keep class, loader and allocation
		// tracking.
		boolean j9v2 = j9 && this.vmVerMajor == 2 && this.vmVerMinor == 0;
		boolean perc = this.vmKind == 5;
		boolean cvm = this.vmKind == 4;

		this.classesUsable = !j9v2;
		// On J9, method entries are tracked only through JVMTI.
		this.entryTracked = !j9 || this.jvmti;
		// On CVM, exits are tracked only when JVMTI is not used.
		this.exitTracked = !cvm || !this.jvmti;
		this.loaderTracked = !j9v2;
		this.allocTracked = !j9v2 && !perc;
	}

	/**
	 * Writes this agent header data record to the required stream.
	 * 
	 * @param stream
	 *            the out channel to which the object should be stored
	 */
	@SneakyThrows
	public void write(DataOutputStream stream) {
		// Layout read back by the stream constructor; changing the order or adding fields requires
		// a new model version check there.
		stream.writeBoolean(this.jvmti);
		stream.writeInt(this.idSize);
		stream.writeInt(this.remoteConnectTicks);
		stream.writeLong(this.connectTime);
		stream.writeLong(this.startTime);
		stream.writeInt(this.vmKind);
		stream.writeInt(this.vmType);
		stream.writeInt(this.vmVerMajor);
		stream.writeInt(this.vmVerMinor);
	}

	/**
	 * {@inheritDoc}
	 */
	public void printTo(PrintStream x, PrintOptions options) {
		XmlWriter.startElement(x, 1, "header", null, null);
		XmlWriter.writeElement(x, 2, "vmVendor", getVmVendor());
		XmlWriter.writeElement(x, 2, "vmType", getVmType());
		XmlWriter.writeElement(x, 2, "vmVerMajor", Integer.toString(this.vmVerMajor));
		XmlWriter.writeElement(x, 2, "vmVerMinor", Integer.toString(this.vmVerMinor));
		XmlWriter.writeElement(x, 2, "localStartTime", XmlWriter.formatTime(this.startTime));
		XmlWriter.writeElement(x, 2, "localConnectTime", XmlWriter.formatTime(this.connectTime));
		XmlWriter.writeElement(x, 2, "remoteConnectTicks", Integer.toString(this.remoteConnectTicks));
		// The save time is the current moment, so repeated printing gives different output.
		XmlWriter.writeElement(x, 2, "localSaveTime", XmlWriter.formatDate(new Date()));
		XmlWriter.endElement(x, 1, "header");
	}

	public void printDetailsTo(PrintStream x, PrintOptions options) {
		x.println(NLS.bind(NLSMessages.profilerHeader1, new Object[]{toString()}));
		x.println(NLS.bind(NLSMessages.profilerHeader2, new Object[]{new Date(this.startTime)}));
		x.println(NLS.bind(NLSMessages.profilerHeader3, new Object[]{new Date(this.connectTime)}));
		x.println(NLS.bind(NLSMessages.profilerHeader4,
				new Object[]{ProfilerUtils.numberFormat.format(this.remoteConnectTicks)}));
		x.println(NLS.bind(NLSMessages.profilerHeader5, new Object[]{new Date(), toString()}));
	}

	/**
	 * Returns the string representation of the object.
	 * 
	 * @return the string representation of the object
	 */
	public String toString() {
		// Fills the version numbers into the VM name format; the "Unknown" format has no
		// placeholders.
		return NLS.bind(getVmNameFormat(), new Object[]{new Integer(this.vmVerMajor),
				new Integer(this.vmVerMinor)});
	}

	/**
	 * Returns the JVM name string format.
	 * 
	 * @return the JVM name string format.
	 */
	public String getVmNameFormat() {
		switch (this.vmKind) {
			case 1 :
				// The major number is placed after "1.", so major 4 minor 2 prints "Sun JDK
				// 1.4.2".
				return "Sun JDK 1.{0}.{1}";
			case 2 :
				return "IBM J9 {0}.{1}";
			case 3 :
				return "Insignia Jeode {0}.{1}";
			case 4 :
				return "Sun CVM {0}.{1}";
			case 5 :
				return "Aonix PERC {0}.{1}";
			case 6 :
				return "Skelmir CEE-J {0}.{1}";
			case 7 :
				return "BEA JRockit {0}.{1}";
			default :
				return "Unknown";
		}
	}

	/**
	 * Returns the vendor of the JVM.
	 * 
	 * @return the vendor of the JVM.
	 */
	public String getVmVendor() {
		switch (this.vmKind) {
			case 1 :
				return "Sun JDK";
			case 2 :
				return "IBM J9";
			case 3 :
				return "Insignia Jeode";
			case 4 :
				return "Sun CVM";
			case 5 :
				return "Aonix PERC";
			case 6 :
				return "Skelmir CEE-J";
			case 7 :
				return "BEA JRockit";
			default :
				return "Unknown";
		}
	}

	/**
	 * Returns the JVM type.
	 * 
	 * @return the JVM type.
	 */
	public String getVmType() {
		switch (this.vmType) {
			case 1 :
				return "Classic";
			case 2 :
				return "HotSpot";
			default :
				return "Unknown";
		}
	}

	/**
	 * Reads bytes up to a zero terminator, mapping each byte to one char; an empty string results
	 * if the first byte is zero.
	 */
	private static String readString(DataChannel channel) {
		StringBuffer buffer = new StringBuffer();

		byte b;
		while ((b = channel.readByte()) != 0) {
			buffer.append((char) (b));
		}

		return buffer.toString();
	}
}
