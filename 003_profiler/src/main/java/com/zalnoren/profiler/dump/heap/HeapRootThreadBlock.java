package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * GC root data for object associated with a thread.
 */
public final class HeapRootThreadBlock extends HeapRootThreadBase {

	/**
	 * Create a thread block root from the values passed during dump creation.
	 * 
	 * @param record
	 *            top-level tag of the record the structure was originally found
	 *            in
	 * @param stackTrace
	 *            stack trace of the thread (may be null)
	 */
	public HeapRootThreadBlock(HeapRecord record, StackTrace stackTrace) {
		// A null trace is allowed and shows as an unknown trace.
		super(record, stackTrace);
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
	HeapRootThreadBlock(DataChannel reader, ProfileData data, HeapRecord record) {
		// The trace is read by the parent; no fields of its own.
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
	HeapRootThreadBlock(DataInputStream in, int version, ProfileData data, HeapRecord record) throws IOException {
		super(in, version, data, record);
	}

	public String toString() {
		return describe(true);
	}

	public String describe(boolean contextInfo) {
		// Adds the thread-block prefix to the parent's "(summary)" text.
		return NLSMessages.heapRootThreadBlock + super.describe(contextInfo);
	}

	byte getTag() {
		// Tag for thread block roots in the binary form; it must stay unique.
		return 6;
	}

	public void printDetails(PrintStream ps, PrintOptions options) {
		super.printDetails(ps, "rootThreadBlock", options);
	}
}
