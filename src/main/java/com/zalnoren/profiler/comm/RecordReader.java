/*
 * Parses one agent record per readNext call, which ProfilerStreamThread repeats until
 * EOFException, and turns it into model updates or Marker events for the ProgressListener. Each
 * record starts with a one-byte type and a 4-byte length. Most payloads are first loaded into a
 * VarIntReader of exactly that length and parsed from it; types 60 and 62 are parsed straight from
 * the InputReader. readRecord dispatches on the type to the class, heap, CPU, thread, monitor and
 * session readers and passes any non-null result to onEvent. The current and previous type, length
 * and payload are kept so describe can report where parsing failed.
 */
package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.model.OperationCanceledException;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.PairHandler;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.classinfo.ZeroTagReader;
import com.zalnoren.profiler.model.session.SessionBase;
import com.zalnoren.profiler.vm.VmSession;
import com.zalnoren.profiler.calltree.MethodNode;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.cpu.sampling.CpuSampleTrace;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.events.MonitorEvent;
import com.zalnoren.profiler.dump.heap.HeapDump;
import com.zalnoren.profiler.dump.monitor.MonitorsDump;
import com.zalnoren.profiler.records.ClassLoaderRecord;
import com.zalnoren.profiler.records.FlagRecord;
import com.zalnoren.profiler.records.IdTriple;
import com.zalnoren.profiler.records.IntRecord;
import com.zalnoren.profiler.records.MethodEvent;

import java.io.IOException;

/**
 * Reads the records sent by the agent.
 */
final class RecordReader {
    private final InputReader input;

    /**
     * Loaded with exactly recordLength bytes for each buffered record; describe dumps its data.
     */
    private final VarIntReader recordBuffer;

    private final ProgressListener handler;

    private final ProfileSession storage;
    private final RecordTypeHistory typeHistory;

    private final int intBufferA[];
    private final int intBufferB[];
    private final int intBufferC[];
    private final int intBufferD[];

    private byte recordType; // current record type
    private int recordLength; // current record length

    /**
     * Copied from the current fields at the start of readNext, so after a failure describe can
     * also show the record before the one that failed.
     */
    private byte prevRecordType; // previous record type
    private int prevRecordLength; // previous record length
    /**
     * Set only after readRecord returns, so when parsing throws it still holds what was taken
     * after the last record that parsed.
     */
    private byte[] lastPayload; // Previous record's payload

    RecordReader(InputReader r, ProgressListener c, ProfileSession s) {
        input = r;
        recordBuffer = new VarIntReader(input);
        handler = c;
        storage = s;
        typeHistory = new RecordTypeHistory(handler);
        intBufferA = null;
        intBufferB = null;
        intBufferC = null;
        intBufferD = null;
    }

    void readNext() throws IOException {
        prevRecordType = recordType;
        prevRecordLength = recordLength;
        // The type is one byte; the length is read through readChar as a 4-byte big-endian int.
        recordType = input.readByte();
        recordLength = input.readChar();

        // Added before parsing, so the type is recorded even if the record then fails.
        typeHistory.add(recordType);

        // Types 60 and 62 are not buffered. Their readers get the raw channel with position reset
        // to 0, plus recordLength, and consume the payload themselves.
        if (recordType != 60 && recordType != 62) {
            // create a safe read stream with the exact recordLength
            recordBuffer.load(recordLength);
            readRecord(recordBuffer);
            lastPayload = recordBuffer.getData();
        } else {
            input.resetPosition();
            readRecord(input);
        }
    }

    private Marker readRecord(DataChannel b1) throws IOException {
        Marker entity = null;

        switch (recordType) {
        case 1:
            entity = ClassInfo.read(b1, storage);
            break;
        case 2:
            entity = ClassInfo.findExisting(b1, storage);
            break;
        case 3:
            entity = ThreadInfo.fromRecord(b1, storage);
            break;
        case 4:
            entity = ThreadInfo.updateFromRecord(b1, storage);
            break;
        case 8:
            PairHandler.handlePair(b1, storage);
            break;
        case 12:
            entity = new FlagRecord(b1, storage, true);
            break;
        case 13:
            entity = new FlagRecord(b1, storage, false);
            break;
        case 16:
            HeapObject.load(b1, storage, false);
            break;
        case 17:
            HeapObject.load(b1, storage, true);
            break;
        case 18:
            HeapObject.moveObject(b1, storage);
            break;
        case 19:
            HeapObject.remapId(b1, storage);
            break;
        case 20:
            HeapObject.deleteObject(b1, storage);
            break;
        case 21:
            HeapObject.collectObject(b1, storage);
            break;
        case 24:
            CpuSampleTrace.createTrace(b1, storage);
            break;
        case 28:
            MethodNode.createNode(b1, storage);
            break;
        case 29:
            MethodNode.createNodes(b1, storage);
            break;
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
            entity = new MonitorEvent(b1, storage, recordType);
            break;
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            entity = readPayloadRecord(b1);
            break;
        case 60:
            // A canceled heap dump is reported as step 1 and leaves entity null, so no event is
            // sent. Records 61 and 63 only report progress and steps.
            try {
                entity = new HeapDump(b1, storage, handler, recordLength);
            } catch (OperationCanceledException exc) {
                handler.onStep(1);
            }
            break;
        case 61:
            handler.onProgress(1);
            handler.onStep(1);
            break;
        case 62:
            entity = new MonitorsDump(b1, storage, handler, recordLength);
            break;
        case 63:
            handler.onProgress(2);
            handler.onStep(2);
            break;
        case 64:
            ZeroTagReader.readTagged(b1, storage);
            break;
        case 96:
        case 97:
            entity = new ClassLoaderRecord(b1, storage, recordType);
            break;
        case 112:
            entity = new MethodEvent(b1, storage);
            break;
        case 124:
            handler.onProgress(5);
            break;
        case 126:
            entity = new IntRecord(b1, storage);
            break;
        case 127:
            entity = new IdTriple(b1, storage);
            break;
        // Unknown types are logged with a warning and yield no entity, so no event is sent for
        // them.
        default:
            ProfilerUtils.warn("ProfilerRecord.readRecord", "Unknown record type: " + recordType); //$NON-NLS-1$ //$NON-NLS-2$
            b1.writeInt(recordLength);
        }

        if (entity != null) {
            handler.onEvent(entity);
        }
        return entity;
    }

    /**
     * Handles session records 48 to 57. Each even type first reads a flag byte. A flag of 2 asks
     * to reuse the session already held in storage, which is restarted with start; any other flag,
     * or no stored session, builds a new one from the payload. Each odd type is handled by a
     * static method of the matching session class.
     */
    private Marker readPayloadRecord(DataChannel b1) {
        SessionBase entity;
        switch (recordType) {
        case 48:
            entity = null;
            // Trace: flag 2 with a stored index calls start on it; flag 2 with nothing stored, or
            // flag 1, constructs a new MemorySession. The flag byte is consumed either way.
            if (hasExtendedFlag(b1)) {
                entity = storage.getIndex();
            }
            if (entity == null) {
                entity = new MemorySession(b1, storage, handler);
            } else {
                entity.start(b1, storage, handler);
            }
            break;
        case 49:
            entity = MemorySession.create(b1, storage);
            break;
        case 50:
            entity = null;
            if (hasExtendedFlag(b1)) {
                entity = storage.getVisitor();
            }
            if (entity == null) {
                entity = new CpuSampleSession(b1, storage, handler);
            } else {
                entity.start(b1, storage, handler);
            }
            break;
        case 51:
            entity = CpuSampleSession.create(b1, storage);
            break;
        case 52:
            entity = null;
            if (hasExtendedFlag(b1)) {
                entity = storage.getSource();
            }
            if (entity == null) {
                entity = new SessionCpuTime(b1, storage, handler);
            } else {
                entity.start(b1, storage, handler);
            }
            break;
        case 53:
            entity = SessionCpuTime.create(b1, storage);
            break;
        case 54:
            entity = null;
            if (hasExtendedFlag(b1)) {
                entity = storage.getCounters();
            }
            if (entity == null) {
                entity = new ThreadTrace(b1, storage, handler);
            } else {
                entity.start(b1, storage, handler);
            }
            break;
        case 55:
            entity = ThreadTrace.endSession(b1, storage);
            break;
        case 56:
            entity = null;
            if (hasExtendedFlag(b1)) {
                entity = storage.getAnnotations();
            }
            if (entity == null) {
                entity = new VmSession(b1, storage, handler);
            } else {
                entity.start(b1, storage, handler);
            }
            break;
        case 57:
            entity = VmSession.restore(b1, storage);
            break;
        default:
            entity = null;
            break;
        }

        return entity;
    }

    private static boolean hasExtendedFlag(DataChannel b1) {
        // Always consumes one byte from the channel; only the value 2 counts as set.
        if (b1.readByte() == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the text that is logged when a record fails, such as "RECORD: type=Type_5, length=12,
     * PREVIOUS RECORD: type=Type_1, length=40", followed by hex of the buffer data and of
     * lastPayload. For types 60 and 62 the buffer is not reloaded, so its bytes belong to an
     * earlier record.
     */
    String describe() {
        StringBuffer msg = new StringBuffer(128);
        // Current record
        msg.append("RECORD: type="); //$NON-NLS-1$
        msg.append(typeName(recordType));
        msg.append(", length="); //$NON-NLS-1$
        msg.append(recordLength);

        // Previous record
        msg.append(", PREVIOUS RECORD: type="); //$NON-NLS-1$
        msg.append(typeName(prevRecordType));
        msg.append(", length="); //$NON-NLS-1$
        msg.append(prevRecordLength);

        appendHex(msg, recordBuffer.getData());
        
        appendHex(msg, lastPayload);

        return msg.toString();
    }

    /**
     * The signed byte is widened to int, so 0x80 prints as Type_-128.
     */
    private static String typeName(int type) {
        return "Type_" + type; //$NON-NLS-1$
    }

    private static void appendHex(StringBuffer msg, byte[] data) {
        // A null array adds nothing, not even the # marker. lastPayload stays null until the first
        // buffered record parses.
        if (data == null) {
            return;
        }
        msg.append(" #"); //$NON-NLS-1$
        // Each byte is printed as unpadded lowercase hex after a space, so -1 shows as ff and 5 as
        // 5.
        for (int i = 0; i < data.length; i++) {
            msg.append(' ');
            msg.append(Integer.toHexString(data[i] & 0xFF));
        }
    }
}
