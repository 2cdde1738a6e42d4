/*
 * Builds the profiler header either from the live agent channel or from a saved stream. The live
 * path checks the agent id string and the identifier size, and stamps local times. The saved path
 * reads stored fields, with the jvmti flag present only in newer formats. Both paths end in
 * computeFlags, which derives the capability flags from vendor id and version. write emits exactly
 * the fields the stream constructor reads. The print methods and toString turn vendor and type ids
 * into text.
 */
package com.zalnoren.profiler.records;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.Printable2;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import org.eclipse.osgi.util.NLS;

/**
 * Profiler header: common profiler information determined on the
 * profiled side and then sent to the profiler side.
 *
 * Can also be written to and read back from a saved file.
 */
public final class ProfilerHeader implements Marker, Printable2 {
	
	public final boolean jvmti;
	public final int identifierSize;

	public final int remoteConnectTicks;
	public final long localConnectTime;
	public final long localStartTime;
	
	public final int vmVendorId;
	public final int vmTypeId;
	public final int vmVerMajor;
	public final int vmVerMinor;
	
	public boolean hasDetails;
	
	public boolean hasClassLoaders;
	public boolean hasMethodRecords;
	public boolean hasThreads;
	public boolean hasObjects;
	public boolean hasHeapInfo;
	
	public ProfilerHeader(DataChannel reader) throws IOException {
		String agentId = readString(reader);
		// Only these two exact agent strings are accepted. Other ids starting with the agent
		// prefix fail as unsupported, with the id appended to the message, and anything else fails
		// as unknown.
		if (agentId.equals("JAVA PROFILER AGENT (JVMTI) 6.4")) {
			jvmti = true;
		} else if (agentId.equals("JAVA PROFILER AGENT (JVMPI) 6.4")) {
			jvmti = false;
		} else if (agentId.startsWith("JAVA PROFILER AGENT")) {
			jvmti = false;
			throw new IOException(NLSMessages.agentUnsupportedVersion + agentId);
		} else {
			jvmti = false;
			throw new IOException(NLSMessages.agentUnknown);
		}
		
		identifierSize = reader.readInt();
		// Any identifier size other than 4 stops the connection with an IOException.
		if (identifierSize != 4) {
			throw new IOException("Illegal identifier size: " + identifierSize);
		}
		
		remoteConnectTicks = reader.readInt();
		localConnectTime = System.currentTimeMillis();
		// Remote ticks are subtracted from local milliseconds: connecting at 10,000 ms with 2,500
		// ticks gives a start time of 7,500.
		localStartTime = localConnectTime - remoteConnectTicks;
		
		vmVendorId = reader.readInt();
		vmTypeId = reader.readInt();
		vmVerMajor = reader.readInt();
		vmVerMinor = reader.readInt();
		
		// hasDetails is set only on this path. The stream constructor leaves it false and write
		// does not store it.
		hasDetails = (reader.readByte() != 0);

		computeFlags();
	}

	public ProfilerHeader(DataInputStream dis, int formatVersion) {
		try {
			// the jvmti flag is stored from format version 0x60001 on
			if (formatVersion >= 393217) {
				jvmti = dis.readBoolean();
			} else {
				jvmti = false;
			}
			
			// The saved path takes identifierSize as stored, without the check made on the live
			// path.
			identifierSize = dis.readInt();
			
			remoteConnectTicks = dis.readInt();
			localConnectTime = dis.readLong();
			localStartTime = dis.readLong();
			
			vmVendorId = dis.readInt();
			vmTypeId = dis.readInt();
			vmVerMajor = dis.readInt();
			vmVerMinor = dis.readInt();
		} catch(IOException e) {
			throw sneakyThrow(e);
		}

		computeFlags();
	}
	
	private void computeFlags() {
		// For vendor id 2 at version 2.0, hasClassLoaders, hasObjects and hasHeapInfo are false
		// and hasMethodRecords equals jvmti. hasThreads is false only for vendor 4 under jvmti,
		// and vendor 5 turns off hasHeapInfo alone.
		final boolean isJ9 = (vmVendorId == 2);
		final boolean isJ9Fix = isJ9 && (vmVerMajor == 2) && (vmVerMinor == 0);
		final boolean isPerc = (vmVendorId == 5);
		final boolean isCvm = (vmVendorId == 4);

		hasClassLoaders = !isJ9Fix;
		hasMethodRecords = !isJ9 || jvmti;
		hasThreads = !isCvm || !jvmti;
		hasObjects = !isJ9Fix;
		hasHeapInfo = !isJ9Fix && !isPerc;
	}
	
	public void write(DataOutputStream dos) {
		try {
			// jvmti is always written first, so files written here must be read back with a format
			// version of at least 0x60001 to stay aligned. The flags are recomputed on load rather
			// than stored.
			dos.writeBoolean(jvmti);
			dos.writeInt(identifierSize);
			
			dos.writeInt(remoteConnectTicks);
			dos.writeLong(localConnectTime);
			dos.writeLong(localStartTime);
			
			dos.writeInt(vmVendorId);
			dos.writeInt(vmTypeId);
			dos.writeInt(vmVerMajor);
			dos.writeInt(vmVerMinor);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** Prints the header as tagged report elements */
	public void printReport(PrintStream ps, PrintOptions po) {
		XmlWriter.startElement(ps, 1, "header", null, null);

		XmlWriter.writeElement(ps, 2, "vmVendor", getVmVendor());
		XmlWriter.writeElement(ps, 2, "vmType", getVmType());
		XmlWriter.writeElement(ps, 2, "vmVerMajor", Integer.toString(vmVerMajor));
		XmlWriter.writeElement(ps, 2, "vmVerMinor", Integer.toString(vmVerMinor));

		XmlWriter.writeElement(ps, 2, "localStartTime", XmlWriter.formatTime(localStartTime));
		XmlWriter.writeElement(ps, 2, "localConnectTime", XmlWriter.formatTime(localConnectTime));
		XmlWriter.writeElement(ps, 2, "remoteConnectTicks", Integer.toString(remoteConnectTicks));
		// The save time is the moment of printing, not a stored value.
		XmlWriter.writeElement(ps, 2, "localSaveTime", XmlWriter.formatDate(new Date()));

		XmlWriter.endElement(ps, 1, "header");
	}

	/** Prints the header as human-readable text */
	public void printProfilerInfo(PrintStream ps, PrintOptions po) {
		ps.println(NLS.bind(NLSMessages.profilerHeader1, new Object[] {toString()}));
		ps.println(NLS.bind(NLSMessages.profilerHeader2, new Object[] {new Date(localStartTime)}));
		ps.println(NLS.bind(NLSMessages.profilerHeader3, new Object[] {new Date(localConnectTime)}));
		ps.println(NLS.bind(NLSMessages.profilerHeader4, new Object[] {ProfilerUtils.numberFormat.format(remoteConnectTicks)}));
		// The last line repeats the version string beside the current date.
		ps.println(NLS.bind(NLSMessages.profilerHeader5, new Object[] {new Date(), toString()}));
	}
	
	/** JVM version in human-readable form */
	public String toString() {
		return NLS.bind(getVersionFormat(), new Object[] {new Integer(vmVerMajor), new Integer(vmVerMinor)});
	}
	
	/**
	 * Returns a pattern with {0} for the major and {1} for the minor version. The id-1 pattern
	 * puts "1." in front, so 5 and 0 print as 1.5.0, and the Unknown default has no placeholders.
	 */
	public String getVersionFormat() {
		String vendor;
		
		switch (vmVendorId) {
		case 1:
			vendor = "Sun JDK 1.{0}.{1}";
			break;
		
		case 2:
			vendor = "IBM J9 {0}.{1}";
			break;
			
		case 3:
			vendor = "Insignia Jeode {0}.{1}";
			break;

		case 4:
			vendor = "Sun CVM {0}.{1}";
			break;

		case 5:
			vendor = "Aonix PERC {0}.{1}";
			break;

		case 6:
			vendor = "Skelmir CEE-J {0}.{1}";
			break;

		case 7:
			vendor = "BEA JRockit {0}.{1}";
			break;

		default:
			vendor = "Unknown";
			break;	
		}
		
		return vendor;
	}	

	/**
	 * Uses the same vendor ids as getVersionFormat, so a new vendor must be added to both
	 * switches.
	 */
	public String getVmVendor() {
		String vendor;
		
		switch (vmVendorId) {
		case 1:
			vendor = "Sun JDK";
			break;
		
		case 2:
			vendor = "IBM J9";
			break;
			
		case 3:
			vendor = "Insignia Jeode";
			break;

		case 4:
			vendor = "Sun CVM";
			break;

		case 5:
			vendor = "Aonix PERC";
			break;

		case 6:
			vendor = "Skelmir CEE-J";
			break;

		case 7:
			vendor = "BEA JRockit";
			break;

		default:
			vendor = "Unknown";
			break;	
		}
		
		return vendor;
	}

	public String getVmType() {
		String type;
		// Only type ids 1 and 2 have names.
		switch (vmTypeId) {
		case 1:
			type = "Classic";
			break;
		
		case 2:
			type = "HotSpot";
			break;
		
		default:
			type = "Unknown";
			break;
		}
		
		return type;
	}
	
	private static String readString(DataChannel rr) {
		StringBuffer sb = new StringBuffer();
		int b;
		// The string ends at the first zero byte, and each byte becomes one char with no charset
		// decoding.
		while ((b = rr.readByte()) != 0) {
			sb.append((char) b);
		}
		return sb.toString();
	}

	/** Rethrows a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at each call, so a checked IOException escapes
		// without a throws clause. Returning RuntimeException lets callers write throw, which
		// tells the compiler the path ends and keeps the final fields definitely assigned.
		throw (T) thrown;
	}
}
