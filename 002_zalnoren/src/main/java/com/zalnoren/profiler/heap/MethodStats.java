/*
 * Holds allocation counters for one profiled method. It keeps live and freed byte and instance
 * totals, their changes since the last check point, and the same eight values again for the system
 * scope. The stream constructor and write move the counters in one fixed binary order, with the
 * method reference read through MethodRef.readRef and written through MethodRef.writeRef. printTo
 * renders the same values as one XML "method" element whose attribute names come from COLUMNS. The
 * label getters and toString delegate to the method reference, or return the unknown-method
 * message when it is null, and resetCounters clears only the change counters.
 */
package com.zalnoren.profiler.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.MethodRef;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 *	Instances of this class save instance count and memory consumption statistics
 *	for a profiled method.
 */
public final class MethodStats implements Labels, Printable {
    /**
     * XML attribute names for printTo. Index i names values[i], so the 17 entries must stay in the
     * order printTo fills the array, or attributes shift onto the wrong numbers.
     */
    private final static String[] COLUMNS = new String[] { "id", //$NON-NLS-17$
        "liveBytes", "liveInsts", "freedBytes", "freedInsts", //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
        "diffLiveBytes", "diffLiveInsts", "diffFreedBytes", "diffFreedInsts", //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
        "sysLiveBytes", "sysLiveInsts", "sysFreedBytes", "sysFreedInsts", //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
        "sysDiffLiveBytes", "sysDiffLiveInsts", "sysDiffFreedBytes", "sysDiffFreedInsts" //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
    };

    /**
     * May be null. printTo then passes a null id, and every label method and toString returns the
     * unknown-method message instead of delegating.
     */
    public final MethodRef method;

    /** Bytes held by live instances */
    public int liveBytes;
    /** Number of live instances */
    public int liveInsts;
    /** Bytes held by freed instances */
    public long freedBytes;
    /** Number of freed instances */
    public long freedInsts;

    /** Changes relative to last check point */
    public int diffLiveBytes;
    public int diffLiveInsts;
    public long diffFreedBytes;
    public long diffFreedInsts;

    /** Statistics for operations in the system scope */
    public int sysLiveBytes;
    public int sysLiveInsts;
    public long sysFreedBytes;
    public long sysFreedInsts;

    /** Statistics for changed instances. */
    public int sysDiffLiveBytes;
    public int sysDiffLiveInsts;
    public long sysDiffFreedBytes;
    public long sysDiffFreedInsts;

    /**
     * Starts with every counter at zero; only the method reference is set.
     */
    MethodStats(final MethodRef method) {
        this.method = method;
    }

    /**
     * Reads in exactly the order write emits: the method reference through MethodRef.readRef
     * first, then the plain totals, then the diff counters.
     */
    MethodStats(final DataInputStream in, final int fileVersion, ProfileSession session) throws IOException {
        this.method = MethodRef.readRef(in, fileVersion, session);
        this.liveBytes = in.readInt();
        this.liveInsts = in.readInt();
        this.freedBytes = in.readLong();
        this.freedInsts = in.readLong();
        this.diffLiveBytes = in.readInt();
        this.diffLiveInsts = in.readInt();
        this.diffFreedBytes = in.readLong();
        this.diffFreedInsts = in.readLong();

        // system scope counters are only present in newer file versions
        if (fileVersion >= 327937) {
            // Streams below the version threshold stop after diffFreedInsts, so all eight system
            // counters keep their default of zero.
            this.sysLiveBytes = in.readInt();
            this.sysLiveInsts = in.readInt();
            this.sysFreedBytes = in.readLong();
            this.sysFreedInsts = in.readLong();
            this.sysDiffLiveBytes = in.readInt();
            this.sysDiffLiveInsts = in.readInt();
            this.sysDiffFreedBytes = in.readLong();
            this.sysDiffFreedInsts = in.readLong();
        }
    }

    /**
     * Write statistics into the stream.
     * @param   out     java.io.DataOutputStream
     * @exception java.io.IOException
     **/
    public void write(final DataOutputStream out) throws IOException {
        // The system block is written unconditionally, so this output has the layout that the
        // newer-version branch of the stream constructor expects.
        MethodRef.writeRef(out, method);

        out.writeInt(this.liveBytes);
        out.writeInt(this.liveInsts);
        out.writeLong(this.freedBytes);
        out.writeLong(this.freedInsts);

        out.writeInt(this.diffLiveBytes);
        out.writeInt(this.diffLiveInsts);
        out.writeLong(this.diffFreedBytes);
        out.writeLong(this.diffFreedInsts);

        out.writeInt(this.sysLiveBytes);
        out.writeInt(this.sysLiveInsts);
        out.writeLong(this.sysFreedBytes);
        out.writeLong(this.sysFreedInsts);

        out.writeInt(this.sysDiffLiveBytes);
        out.writeInt(this.sysDiffLiveInsts);
        out.writeLong(this.sysDiffFreedBytes);
        out.writeLong(this.sysDiffFreedInsts);
    }

    /**
     * Write statistics as a single XML element
     * @param   out     java.io.PrintStream
     * @param   options PrintOptions
     * @see	Printable
     */
    public void printTo(final PrintStream out, PrintOptions options) {
        // vi walks the array in COLUMNS order and ends at 17, the array length. A null method
        // leaves the id slot null.
        int vi = 0;
        String values[] = new String[COLUMNS.length];
        values[vi++] = method == null ? null : ProfilerUtils.toUnsignedString(method.id);
        values[vi++] = Integer.toString(liveBytes);
        values[vi++] = Integer.toString(liveInsts);
        values[vi++] = Long.toString(freedBytes);
        values[vi++] = Long.toString(freedInsts);
        values[vi++] = Integer.toString(diffLiveBytes);
        values[vi++] = Integer.toString(diffLiveInsts);
        values[vi++] = Long.toString(diffFreedBytes);
        values[vi++] = Long.toString(diffFreedInsts);
        values[vi++] = Integer.toString(sysLiveBytes);
        values[vi++] = Integer.toString(sysLiveInsts);
        values[vi++] = Long.toString(sysFreedBytes);
        values[vi++] = Long.toString(sysFreedInsts);
        values[vi++] = Integer.toString(sysDiffLiveBytes);
        values[vi++] = Integer.toString(sysDiffLiveInsts);
        values[vi++] = Long.toString(sysDiffFreedBytes);
        values[vi++] = Long.toString(sysDiffFreedInsts);

        XmlWriter.writeElement(out, 2, "method", COLUMNS, values); //$NON-NLS-0$
    }

    public String getHeader() {
        return (method == null) ? NLSMessages.unknownMethod : method.getHeader();
    }

    public String getFooter() {
        return (method == null) ? NLSMessages.unknownMethod : method.getFooter();
    }

    public String getCaption() {
        return (method == null) ? NLSMessages.unknownMethod : method.getCaption();
    }

    public String getSubtitle() {
        return (method == null) ? NLSMessages.unknownMethod : method.getSubtitle();
    }

    public String getNote() {
        return (method == null) ? NLSMessages.unknownMethod : method.getNote();
    }

    public String toString() {
        return (method == null) ? NLSMessages.unknownMethod : method.toString();
    }

    /**
     * Starts a new check-point interval in both scopes. The live and freed totals are left
     * untouched and keep accumulating.
     */
    void resetCounters() {
        this.diffLiveBytes = 0;
        this.diffLiveInsts = 0;
        this.diffFreedBytes = 0;
        this.diffFreedInsts = 0;
        this.sysDiffLiveBytes = 0;
        this.sysDiffLiveInsts = 0;
        this.sysDiffFreedBytes = 0;
        this.sysDiffFreedInsts = 0;
    }
}
