/*
 * Represents one thread event, read either from the live profiler channel or from a saved session:
 * a monitor enter, entered or exit, a wait, waited, sleep or slept step, or a session or
 * application marker. The live constructor reads a timestamp, an object id and a detail record,
 * then hands the finished event to the session cursor's record method. The stream constructor and
 * write mirror each other field by field. Marker codes carry no object or detail, so the printing
 * methods test for them before calling typeName, which throws for anything outside codes 32 to 38.
 */
package com.zalnoren.profiler.events;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.DetailedPrintable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.heap.HeapObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * A monitor, wait or sleep event of a thread, or a session marker.
 */
public final class MonitorEvent implements Marker, DetailedPrintable {
    /**
     * Attribute names of the XML event element; printTo fills a value array of the same length in
     * this order.
     */
    private static final String[] columnNames = {
            "type", "timestamp", "object"
    };

    public final byte type;

    public final int timestamp;

    public final HeapObject object;

    public final MonitorDetail detail;

    /**
     * Reads timestamp, object id and detail in that order, so the channel must be positioned at
     * the start of a monitor record.
     */
    public MonitorEvent(final DataChannel stream, final ProfileSession data,
            final byte monitorType) {
        this.timestamp = stream.readTimestamp();
        final int obj = stream.readObjectId();
        if (obj == 0) {
           // without an object the type is shifted by two
           this.object = null;
           // Adds two to the incoming code, so a wait code of 35 becomes 37 and a waited code of
           // 36 becomes 38, which typeName reports as sleep and slept.
           this.type = (byte) (monitorType + 37 - 35);
        } else {
           this.object = HeapObject.findObject(data, obj, 1);
           this.type = monitorType;
        }
        this.detail = MonitorDetail.fromRecord(stream, data);
        // Runs last, after every final field is set, because record reads detail.thread to drop
        // events of the profiler's own thread.
        data.getCursor().record(this);
    }

    /**
     * Reads type byte, int timestamp, object and detail, the same order write emits them.
     */
    MonitorEvent(final DataInputStream stream, final int vers, final ProfileSession data)
            throws IOException {
        this.type = stream.readByte();
        this.timestamp = stream.readInt();
        this.object = HeapObject.readWithId(stream, vers, data, 1);
        this.detail = MonitorDetail.readDetail(stream, vers, data);
    }

    /**
     * Builds a marker with no object or detail; ThreadTrace passes the session and application
     * marker codes here.
     */
    protected MonitorEvent(final byte type, final int timestamp) {
        this.type = type;
        this.timestamp = timestamp;
        this.object = null;
        this.detail = null;
    }

    public void write(final DataOutputStream stream) throws IOException {
        stream.writeByte(this.type);
        stream.writeInt(this.timestamp);
        HeapObject.write(stream, this.object);
        MonitorDetail.writeDetail(stream, this.detail);
    }

    public void printTo(final PrintStream printer, final PrintOptions options) {
        // session and application markers are not printed
        if (this.type == 54 ||
            this.type == 55 ||
            this.type == -128 ||
            this.type == -127 ||
            this.type == -126) {
            return;
        }

        final String[] values = new String[columnNames.length];
        values[0] = this.typeName();
        values[1] = Integer.toString(this.timestamp);
        // The object column holds the object's hash key as an unsigned string, or null when there
        // is no object.
        values[2] = this.object == null ? null : ProfilerUtils.toUnsignedString(this.object.hashKey);
        XmlWriter.startElement(printer, 2, "event", columnNames, values); //$NON-NLS-1$
        if (this.detail != null) {
            this.detail.printTo(printer, options);
        }
        XmlWriter.endElement(printer, 2, "event"); //$NON-NLS-1$
    }

    /*
     * Prints one row: timestamp, thread, event type and object
     */
    public void printDetailsTo(final PrintStream stream, final PrintOptions options) {
        // The system-thread filter runs before the marker check and applies only when a detail
        // exists.
        if (!options.includeSystem && this.detail != null && this.detail.thread.isSystemThread()) {
           return;
        }

        if (this.type == 54 ||
            this.type == 55 ||
            this.type == -128 ||
            this.type == -127 ||
            this.type == -126) {
           return;
        }

        // Only monitor codes reach this point, and these are read with a detail, so detail.thread
        // is used without a null check.
        stream.print(this.timestamp);
        stream.print(options.separator);
        stream.print(this.detail.thread);
        stream.print(options.separator);

        stream.print(this.typeName());
        stream.print(options.separator);
        if (this.object != null) {
            stream.print(this.object.toString());
        }

        stream.println();
    }

    public String toString() {
       if (this.type == 54) {
          return NLSMessages.threadInfoDialogSessionStart;
       }
       if (this.type == 55) {
          return NLSMessages.threadInfoDialogSessionEnd;
       }
       if (this.type == -128) {
          return NLSMessages.threadInfoDialogSessionContinue;
       }
       if (this.type == -127) {
          return NLSMessages.threadInfoDialogApplicationSuspend;
       }
       if (this.type == -126) {
          return NLSMessages.threadInfoDialogApplicationResume;
       }

        final StringBuffer buf = new StringBuffer();
        buf.append(this.describe(true));
        buf.append(" in "); //$NON-NLS-1$
        buf.append(this.timestamp);
        buf.append(' ');
        buf.append(this.detail.thread);
        return buf.toString();
    }


    public String describe(final boolean raw) {
       if (this.type == 54) {
          return NLSMessages.threadInfoDialogSessionStart;
       }
       if (this.type == 55) {
          return NLSMessages.threadInfoDialogSessionEnd;
       }
       if (this.type == -128) {
          return NLSMessages.threadInfoDialogSessionContinue;
       }
       if (this.type == -127) {
          return NLSMessages.threadInfoDialogApplicationSuspend;
       }
       if (this.type == -126) {
          return NLSMessages.threadInfoDialogApplicationResume;
       }

        final StringBuffer buff = new StringBuffer();
        buff.append(this.typeName());
        if (this.object != null) {
            // Exit, code 34, omits the word on, so it reads as the type name, a space and the
            // object, while enter gives the name, " on " and the object.
            if (this.type != 34) {
                buff.append(" on"); //$NON-NLS-1$
            }
            buff.append(' ');
            buff.append(this.object.format(raw));
        }

        return buff.toString();
    }

    /**
     * True for enter, entered and exit; wait, sleep and marker codes return false.
     */
    public boolean isMonitorOp() {
        return this.type == 32 ||
            this.type == 33 ||
            this.type == 34;
    }

    /**
     * Any value other than 32 to 38, including every marker code, throws IllegalArgumentException.
     */
    private String typeName() {
        switch (this.type) {
        case 32:
            return NLSMessages.sessionThreadsMonEnter;
        case 33:
            return NLSMessages.sessionThreadsMonEntered;
        case 34:
            return NLSMessages.sessionThreadsMonExit;
        case 35:
            return NLSMessages.sessionThreadsMonWait;
        case 36:
            return NLSMessages.sessionThreadsMonWaited;
        case 37:
            return NLSMessages.sessionThreadsMonSleep;
        case 38:
            return NLSMessages.sessionThreadsMonSleeped;
        }
        throw new IllegalArgumentException("Illegal monitor type: " + this.type); //$NON-NLS-1$
    }
}
