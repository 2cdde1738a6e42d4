package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.classinfo.StackFrame;
import com.zalnoren.profiler.data.HeapFrame;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * GC root data referenced from a Java or JNI stack frame.
 */
public abstract class HeapRootBaseFrame extends HeapRootThreadBase implements HeapFrame {

    /**
     * Column names for printDetails, one label per value; labels[0] in printDetails lines up with
     * this single entry.
     */
    private static final String[] frameLabels = { "frameNumber" };

    /**
     * Index of the frame in the stack trace, converted to the frame order of
     * the profile; -1 if unknown.
     */
    public final int frameIndex;

    /**
     * Create a stack frame from the values passed during dump creation.
     *
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     * @param trace
     *                stack trace of java thread that created the frame
     * @param frameIndex
     *                index of the relevant java stack frame
     */
    HeapRootBaseFrame(HeapRecord record, StackTrace trace, int frameIndex) {
        // The trace may be null; describe and lookupMethod then report unknown values instead of
        // failing.
        super(record, trace);
		// The index is stored as given, with no reordering, so callers must already pass it in the
		// profile's frame order.
		this.frameIndex = frameIndex;
    }

    /**
     * Read a heap stack frame.
     *
     * @param reader
     *                source of the record
     * @param data
     *                profile the record belongs to
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     */
    HeapRootBaseFrame(DataChannel reader, ProfileData data, HeapRecord record) {
        // The thread part is read first, so stackTrace is set before the frame number is converted
        // below.
        super(reader, data, record);
        // The raw frame number is in the dump's own order; -1 means the frame is unknown.
        int number = reader.readFrameNumber();

        // frame number validation is disabled
        if (false && 
            ((stackTrace == null) || (number != -1) && (stackTrace.frames.length < number))) {
            // Unreachable while the condition starts with false, so numbers beyond the trace
            // length pass through unchecked.
            ProfilerLog.warning("HeapRootBaseFrame.<init>", "Illegal frame number: " + number, null);
        }

		// set the final index to the new ordering scheme
		if (number != -1 && stackTrace != null) {
            // The conversion runs only when both the number and the trace are known; -1 or a null
            // trace keeps the raw value.
            if (data.getHeader().topFirst) {
                if (data.getHeader().frameOrder == 2) {
                    // With top-first traces and frameOrder 2 the index moves up by one, e.g. 0
                    // becomes 1.
                    number++;
                }
            } else if (data.getHeader().frameOrder == 1) {
                // Bottom-first with frameOrder 1 counts from the other end, e.g. 10 frames and
                // number 3 give 7.
                number = stackTrace.frames.length - number;
            } else if (data.getHeader().frameOrder == 4) {
                // Bottom-first with frameOrder 4 also subtracts one, e.g. 10 frames and number 3
                // give 6; other orders keep the number unchanged.
                number = stackTrace.frames.length - number - 1;
            }
        }
		// The result may still fall outside the trace; lookupMethod checks the bounds before
		// indexing.
		frameIndex = number;
    }

    /**
     * Read a binary dump of a heap dump structure.
     *
     * @param in
     *                stream positioned before internal structure tag
     * @param version
     *                file version from "root" tag of file
     * @param data
     *                profile the record belongs to
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     * @throws IOException
     */
    HeapRootBaseFrame(DataInputStream in, int version, ProfileData data, HeapRecord record) throws IOException {
        super(in, version, data, record);
        // Must be read after the parent's fields, in the same order that write uses.
        frameIndex = in.readInt();
    }

    /**
     * Write a binary dump of a heap dump structure to a stream.
     *
     * @param out
     *                destination stream
     */
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        // The stored index is already converted, so reading it back with readInt needs no
        // reordering.
        out.writeInt(frameIndex);
    }

    /**
     * Print the frame information on one line.
     * @see HeapRoot#toString()
     */
    public String toString() {
        // Subclasses override describe, so the output carries the subclass prefix.
        return describe(true);
    }

    public String describe(boolean contextInfo) {
        if (stackTrace == null) {
            return NLSMessages.unknownTrace;
        }
        StringBuffer buf = new StringBuffer();
        buf.append('(');
        buf.append(stackTrace.summary());
        // A negative index (unknown frame) prints only the thread summary.
        if (frameIndex >= 0) {
            buf.append(", ");
            buf.append(stackTrace.describeFrame(frameIndex, contextInfo));
        }
        buf.append(')');
        return buf.toString();
    }

    /**
     * Print the details of the frame, including the frame number.
     *
     * @param ps
     *                destination stream
     */
    void printDetails(PrintStream ps, String title, PrintOptions options) {
        // The array length follows frameLabels, so the two stay paired when a label is added.
        String[] labels = new String[frameLabels.length];
        labels[0] = Integer.toString(frameIndex);
        // The parent puts the thread column in front of these frame columns.
        super.printDetails(ps, title, frameLabels, labels, options);
    }

	public String getMethodName() {
		// Every getter below returns unknownMethod when the frame cannot be resolved.
		StackFrame sf = lookupMethod();
		return (sf == null) ? NLSMessages.unknownMethod : sf.getPackageName();
	}

	public String getMethodSignature() {
		StackFrame sf = lookupMethod();
		return (sf == null) ? NLSMessages.unknownMethod : sf.getMethodName();
	}

    public String getClassName() {
		StackFrame sf = lookupMethod();
		return (sf == null) ? NLSMessages.unknownMethod : sf.getClassSimpleName();
	}

	public String getSourceFileName() {
		StackFrame sf = lookupMethod();
		return (sf == null) ? NLSMessages.unknownMethod : sf.getDescriptor();
	}

	public String getLineNumber() {
		StackFrame sf = lookupMethod();
		return (sf == null) ? NLSMessages.unknownMethod : sf.getAccess();
	}

    private StackFrame lookupMethod() {
		// Returns null for a missing trace or an index outside 0..frames.length-1, so the getters
		// never index out of range.
		return (this.stackTrace == null || this.frameIndex < 0
				|| this.frameIndex >= this.stackTrace.frames.length) ? null
				: this.stackTrace.frames[this.frameIndex];
    }
}
