package com.zalnoren.profiler.dump;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.SessionPart;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.DataChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * An abstract class that represents a base record of the profiler data. It contains the record's time offset
 * and the session's base time.
 */
public abstract class DumpRecord implements Marker, SessionPart {

    private static final String [] headerNames = new String [] {"timestamp"};

    // Reference to the record's Dump.
    public final ProfileData dump;

    // Base time of the profiling session.
    public final long baseTime;

    // Time offset of this record from the base time; written as its timestamp.
    public final int recordId;

    /** Constructs an empty <code>DumpRecord</code>. **/
    protected DumpRecord(ProfileData dump, long baseTime, int recordId) {
        // Stored as given; unlike the reading constructors, the base time is not taken from the
        // session info.
        this.dump = dump;
        this.baseTime = baseTime;
        this.recordId = recordId;
    }

    /** Constructs a record by record reader. **/
    protected DumpRecord(DataChannel recordReader, ProfileData dump) {
        this.dump = dump;
        this.recordId = recordReader.readInt();
        // The base time is never read from the stream; it always comes from the session start time
        // of the owning data.
        this.baseTime = dump.getSessionInfo().startTime;
    }

    protected DumpRecord(DataInputStream in, int version, ProfileData profileData)
        throws IOException {
        dump = profileData;
        // Only the id is read; the version is ignored at this level, so subclasses read their own
        // fields after it.
        recordId = in.readInt();
        baseTime = dump.getSessionInfo().startTime;
    }

    /** Write a record to a stream. */
    public void writeRecord(DataOutputStream out, PrintOptions options, IProgressMonitor pm) {
        try {
            // The id is the only base field written, matching what both reading constructors
            // consume first.
            out.writeInt(recordId);
        } catch(IOException ioe) {
            // The IOException escapes unchecked because the overridden signature declares no
            // checked exceptions.
            throw sneakyThrow(ioe);
        }
    }

    /**
     * Dump the header of this record together with the given names and values. Called from subclasses.
     */
    protected final void dumpRecord(PrintStream out, String header,
                                    String [] names, String [] values) {
        String[] baseValues = new String[headerNames.length];
        // Index 0 pairs with the single "timestamp" name in headerNames; both arrays must keep the
        // same length and order.
        baseValues[0] = Integer.toString(recordId);

        String [] vs = XmlWriter.concat(baseValues, values);
        String [] ns = XmlWriter.concat(headerNames, names);

        XmlWriter.writeStart(out, 1, header, ns, vs);
    }

    public final void dumpHeader(PrintStream out, PrintOptions options) {
        // The record id is used as a millisecond offset: base time 1000 and id 250 print the date
        // for 1250.
        Object[] parameters = new Object[] {new Date(baseTime + recordId), ProfilerLog.numberFormat.format(recordId)};
        out.print(NLS.bind(NLSMessages.dumpBaseHeader, parameters));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original checked exception propagates
        // unchanged; the return type only lets callers write "throw".
        throw (T) thrown;
    }

}
