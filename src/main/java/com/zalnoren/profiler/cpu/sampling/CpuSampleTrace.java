package com.zalnoren.profiler.cpu.sampling;

import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.classinfo.ThreadTrace;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * CPU sampling trace. Represents a java thread call stack trace. It contains a
 * list of frames and the java thread in which this trace had occurred.
 */
public final class CpuSampleTrace extends ThreadTrace {
    /** Info columns used while printing CPU sampling traces */
    private static final String[] columnNames2 = {
        "cost", //$NON-NLS-1$
        "time", //$NON-NLS-1$
    };

    /** Number of times the same trace has been measured */
    public int sampleCount;

    /** Time attributed to this trace */
    public int duration;

    /**
     * Creates a new thread trace.
     * @param thread
     * @param frames
     * @param parent
     */
    public CpuSampleTrace(
            final ThreadInfo thread, final FrameInfo[] frames, final ProfileSession parent) {
        super(thread, frames);
        // Each new trace registers itself with the parent's registry as soon as it is constructed.
        parent.getRegistry().addTrace(this);
    }

    /**
     * Creates a new CpuSampleTrace, reading the data from the reader.
     * @param channel
     * @param parent
     * @return
     */
    public static CpuSampleTrace createTrace(
            final DataChannel channel, final ProfileSession parent) {
        final CpuSampleTrace result = new CpuSampleTrace(channel, parent);
        // The returned value may be an existing identical trace into which this sample's count was
        // merged, not the newly created object.
        return parent.getRegistry().addTrace(result);
    }

    /**
     * Reads a CpuSampleTrace from the input stream.
     * @param input
     * @param parent
     * @param version
     * @return
     * @throws IOException
     */
    static CpuSampleTrace readTrace(
            final DataInputStream input, final int version, final ProfileSession parent)
            throws IOException {
        final CpuSampleTrace result = new CpuSampleTrace(input, version, parent);
        // The registry may hand back an already registered equal trace, and callers should use
        // that returned instance.
        return parent.getRegistry().addTrace(result);
    }

    /**
     * Creates and reads a thread trace.
     * @param channel
     * @param parent
     */
    private CpuSampleTrace(final DataChannel channel, final ProfileSession parent) {
        super(channel, parent);
        // On the live channel the sample count is read as a char, so it is an unsigned value from
        // 0 to 65535. In saved streams it is stored as a full int.
        this.sampleCount = channel.readChar();
    }

    /**
     * Reads the frames, skipping the profiler's own root frames if configured.
     */
    protected FrameInfo[] readFrames(final DataChannel channel, final ProfileSession parent) {
        FrameInfo[] result = super.readFrames(channel, parent);
        if (parent.getRoot().extraFlag) {
            // When skipRoots is set, one or two leading frames are dropped if frame 0, or
            // otherwise frame 1, is the parent's last or current method. A stack of [x, current,
            // y] becomes [y].
            if (result.length > 0
                    && (result[0].method == parent.getLast() || result[0].method == parent.getCurrent())) {
                final FrameInfo[] newResult = new FrameInfo[result.length - 1];
                System.arraycopy(result, 1, newResult, 0, newResult.length);
                result = newResult;
            }
            else if (result.length > 1
                    && (result[1].method == parent.getLast() || result[1].method == parent.getCurrent())) {
                final FrameInfo[] newResult = new FrameInfo[result.length - 2];
                System.arraycopy(result, 2, newResult, 0, newResult.length);
                result = newResult;
            }
        }
        return result;
    }

    /**
     * Creates and reads a thread trace from the input stream.
     * @param input
     * @param parent
     * @param version
     * @throws IOException
     */
    private CpuSampleTrace(
            final DataInputStream input, final int version, final ProfileSession parent)
            throws IOException {
        super(input, version, parent);
        // Field order here must match write: the superclass data first, then sampleCount, then
        // duration.
        this.sampleCount = input.readInt();
        this.duration = input.readInt();
    }

    public void write(final DataOutputStream output) throws IOException {
        super.write(output);
        output.writeInt(sampleCount);
        output.writeInt(duration);
    }

    public void printDetailsTo(final PrintStream output, final PrintOptions options) {
        // Traces from system threads are hidden unless showSystem is set.
        if (!options.includeSystem && thread.isSystemThread()) {
            return;
        }
        if (options.fullTraces) {
            output.print(sampleCount);
            output.print(options.separator);
            output.println(thread.getName());
            for (int i = 0; i < frames.length; ++i) {
                output.print("  "); //$NON-NLS-1$
                output.println(frames[i].format(true, true, true, true));
            }
        }
        else {
            output.println(this.toString());
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        final StringBuffer result = new StringBuffer();
        result.append(sampleCount);
        result.append(' ');
        result.append(getThreadName());
        result.append(' ');
        result.append(getFrameText(0, true));
        return result.toString();
    }

    public void printTo(final PrintStream output, final PrintOptions options) {
        final String[] columnValues = new String[columnNames2.length];
        // The values are listed in the same order as columnNames2: cost first, then time.
        columnValues[0] = Integer.toString(sampleCount);
        columnValues[1] = Integer.toString(duration);

        XmlWriter.writeStart(output, 2, "trace", columnNames2, columnValues);
        printFrames(output, 3, options);
        XmlWriter.writeEnd(output, 2, "trace");
    }
}
