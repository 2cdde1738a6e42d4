/*
 * Per-thread memory counters: live bytes and instances as ints, freed totals as longs, and
 * matching diff counters that reset clears. The stream constructor and write handle the thread
 * reference and the eight counters in one fixed order. printTo renders them as a single XML thread
 * element.
 */
package com.zalnoren.profiler.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.Weighted;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Memory statistics of one thread.
 */
public final class ThreadRecord implements Weighted, Printable {
    /**
     * Attribute names for printTo; position i here must match values[i] there.
     */
    private static final String[] COLUMN_NAMES = {"id", "liveBytes", "liveInsts", 
		"freedBytes", "freedInsts", "diffLiveBytes", "diffLiveInsts", "diffFreedBytes", "diffFreedInsts"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

    /** The thread */
    public final ThreadInfo thread;
    /** Bytes and instances allocated and not freed */
    public int liveBytes, liveInsts;
    /** Bytes and instances allocated and subsequently freed */
    public long freedBytes, freedInsts;
    /** Changes since the last reset */
    public int diffLiveBytes, diffLiveInsts;
    /**
     * The freed diff counters are long, like the freed totals.
     */
    public long diffFreedBytes, diffFreedInsts;

    ThreadRecord(final ThreadInfo thread) {
	this.thread = thread;
    }
    
    /**
     * Reads the fields in exactly the order write emits them.
     */
    ThreadRecord(final DataInputStream data, final int format, final ProfileSession snapshot) throws IOException {
	thread = ThreadInfo.readThreadRef(data, format, snapshot);
	liveBytes = data.readInt();
	liveInsts = data.readInt();
	freedBytes = data.readLong();
	freedInsts = data.readLong();
	diffLiveBytes = data.readInt();
	diffLiveInsts = data.readInt();
	diffFreedBytes = data.readLong();
	diffFreedInsts = data.readLong();
    }

    /**
     * Saves the record.
     */
    public void write(final DataOutputStream data) throws IOException {
	// The order is thread reference, live ints, freed longs, diff live ints, diff freed longs. The
	// stream constructor must stay in step with it.
	ThreadInfo.writeThreadRef(data, thread);
	data.writeInt(liveBytes);
	data.writeInt(liveInsts);
	data.writeLong(freedBytes);
	data.writeLong(freedInsts);
	data.writeInt(diffLiveBytes);
	data.writeInt(diffLiveInsts);
	data.writeLong(diffFreedBytes);
	data.writeLong(diffFreedInsts); 
    }

    /**
     * Prints the record as an XML element.
     */
    public void printTo(final PrintStream stream, final PrintOptions options) {
	final String[] values = new String[COLUMN_NAMES.length];
	// The id attribute is null when the record has no thread.
	values[0] = thread == null?
		null: ProfilerUtils.toUnsignedString(thread.hashKey);
	values[1] = Integer.toString(liveBytes);
	values[2] = Integer.toString(liveInsts);
	values[3] = Long.toString(freedBytes);
	values[4] = Long.toString(freedInsts);
	values[5] = Integer.toString(diffLiveBytes);
	values[6] = Integer.toString(diffLiveInsts);
	values[7] = Long.toString(diffFreedBytes);
	values[8] = Long.toString(diffFreedInsts);
	XmlWriter.writeElement(stream, 2, "thread", COLUMN_NAMES, values); //$NON-NLS-1$
    }

    /** Always 2 */
    public int weight(final Object obj) {
	// The argument is ignored.
	return 2;
    }

    public String toString() {
	return thread == null?
	        NLSMessages.unknownThread:
                thread.toString();
    }

    /**
     * Clears the diff counters.
     */
    void reset() {
	// Only the diff counters are cleared; the live and freed totals keep accumulating.
	diffLiveBytes = 0;
	diffLiveInsts = 0;
	diffFreedBytes = 0;
	diffFreedInsts = 0;	
    }
 
}
