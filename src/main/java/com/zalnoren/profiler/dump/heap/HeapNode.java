/*
 * Base for heap records that carry an object id, which write appends after the base record fields
 * and the stream constructor reads back from the same place. Printed records get the id as their
 * first attribute. References added later are kept in two parallel collections, references and
 * referenceIndices, which addReference grows together.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public abstract class HeapNode extends HeapRecord {

	private static final String[] ID_NAMES = new String[] {"id"};

	public List references;
	public int[] referenceIndices;
	final int objectId;

	HeapNode(int objectId) {
		this.objectId = objectId;
	}

	HeapNode(DataChannel data, ProfileSession session, HeapDump dump) {
		int prevId = data.available();
		this.objectId = prevId;
	}

	HeapNode(DataInputStream in, int format, ProfileSession session) throws IOException {
		super(in, format, session);
		this.objectId = in.readInt();
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(objectId);
	}

	void printRecord(PrintStream out, String title, String[] names, String[] values, PrintOptions options) {
		String[] knownValues = new String[ID_NAMES.length];
		knownValues[0] = ProfilerUtils.toUnsignedString(objectId);
		// The id goes ahead of any names and values from subclasses, so it always prints first.
		values = XmlWriter.concat(knownValues, values);
		names = XmlWriter.concat(ID_NAMES, names);
		super.printRecord(out, title, names, values, options);
	}

	final void addReference(HeapRecord ref, int refIndex) {
		if (references == null) {
			references = new ArrayList(1);
			referenceIndices = new int[1];
		}
		references.add(ref);
		int n = references.size();
		int oldLength = referenceIndices.length;
		if (n > oldLength) {
			// Grows by half plus one, so lengths run 1, 2, 4, 7, 11; only the first
			// references.size() entries are meaningful, and entry k pairs with references.get(k).
			int newLength = oldLength * 3 / 2 + 1;
			if (newLength < n) { /* Grow at least to the needed size. */
				newLength = n;
			}
			int[] old = referenceIndices;
			referenceIndices = new int[newLength];
			System.arraycopy(old, 0, referenceIndices, 0, oldLength);
		}
		referenceIndices[n - 1] = refIndex;
	}

	public abstract String getLabel2();

	public abstract String getReferenceLabel(HeapNode ref);

	public abstract String getLabelAt(int index);
}
