package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Dummy GC root data; used when the profile contains an unknown root record.
 */
public final class HeapRootUnknown extends HeapRoot {

	/**
	 * Create an unknown root from the values passed during dump creation.
	 * 
	 * @param record
	 *            top-level tag of the record the structure was originally found
	 *            in
	 */
	public HeapRootUnknown(HeapRecord record) {
		// Stands in for roots of an unrecognized type and keeps only the parent's data.
		super(record);
	}

	/**
	 * Read a dump of a heap dump structure.
	 * 
	 * @param reader
	 *            source of the record
	 * @param data
	 *            profile the record belongs to
	 * @param record
	 *            top-level tag of the record the structure was originally found
	 *            in
	 */
	HeapRootUnknown(DataChannel reader, ProfileData data, HeapRecord record) {
		// Reads only the parent's fields; any data specific to the unknown type is not read here.
		super(reader, data, record);
	}

	/**
	 * Read a binary dump of a heap dump structure.
	 * 
	 * @param in
	 *            stream positioned before internal structure tag
	 * @param version
	 *            file version from "root" tag of file
	 * @param data
	 *            profile the record belongs to
	 * @param record
	 *            top-level tag of the record the structure was originally found
	 *            in
	 * @throws IOException
	 */
	HeapRootUnknown(DataInputStream in, int version, ProfileData data, HeapRecord record) throws IOException {
		super(in, version, data, record);
	}

	public String toString() {
		return NLSMessages.heapRootUnknownRoot;
	}

	byte getTag() {
		// -1 is outside the non-negative tags used by the other root types.
		return -1;
	}

	public void printDetails(PrintStream ps, PrintOptions options) {
		// The detail output carries only the parent's columns.
		super.printDetails(ps, "rootUnknown", options);
	}
}
