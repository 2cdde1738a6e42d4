/*
 * Sends commands to the agent over a DataOutputStream, one visitor callback per command. Each
 * method takes the shared lock, writes a one-byte code and any operands, then flushes.
 * visitIntTriple does not write directly: it queues its command on a lazily started
 * AsyncWriterThread, which waits on the same lock object, so queued and direct writes never
 * interleave. visitClose only increments commandCount, which that thread compares with its own
 * sent total to pause when it gets too far ahead. closeStream stops the thread and nulls the
 * stream, after which writeCode fails with IOException.
 */
package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.data.Signatures;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends the commands to the Agent.
 */
final class CommandWriter implements InstructionVisitor {
    /**
     * Read once from the system property prof.async.queue.size, default 100. It is both the
     * initial capacity of the async queue and the lead the async thread may build over
     * commandCount before it waits up to a second.
     */
    private static final int asyncQueueSize = Integer.getInteger("prof.async.queue.size", 100);

    /** Used to notify the reader of the generated command */
    private final Object lock = new Object();

    /** Used to generate commands that does not need answer from the Agent. */
    private AsyncWriterThread asyncThread;

    /** The counter of the written so far commands */
    private int commandCount = 0;

    /** The data output stream used to send the commands. */
    private DataOutputStream out = null;

    /**
     * Every command method writes through writeCode first, so a null stream is reported as
     * IOException before any other write touches it.
     */
    CommandWriter(DataOutputStream out) {
        this.out = out;
    }

    private void writeByte(int v) {
        try {
            out.writeByte(v);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private void writeShort(int v) {
        try {
            out.writeShort(v);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private void writeInt(int v) {
        try {
            out.writeInt(v);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Writes a 4-byte <code>int</code> in little-endian order to the output
     * stream.
     * @param i the <code>int</code> to be written.
     */
    private void writeIntLittleEndian(int i) {
        // Writes the low byte first, so 0x01020304 goes out as 04 03 02 01; writeInt instead
        // writes the high byte first, as DataOutputStream does.
        try {
            out.write((i >>> 0) & 0xFF);
            out.write((i >>> 8) & 0xFF);
            out.write((i >>> 16) & 0xFF);
            out.write((i >>> 24) & 0xFF);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private void flush() {
        try {
            out.flush();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Sends the command code to the Agent.
     * @param code the command code.
     * @throws IOException the streams is closed or unable to write the command code
     */
    private void writeCode(int code) {
        try {
            // Once closeStream has set out to null, this is where a command fails, with an
            // IOException rather than a NullPointerException.
            if (out == null) {
                throw new IOException("Connection closed"); //$NON-NLS-1$
            }
            writeByte(code);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void visitStart() {
        synchronized (lock) {
            writeCode(1);
            flush();
        }
    }

    @Override
    public void visitEnd() {
        synchronized (lock) {
            writeCode(2);
            flush();
        }
    }

    @Override
    public void visitFrame() {
        synchronized (lock) {
            writeCode(8);
            flush();
        }
    }

    @Override
    public void visitLabel() {
        synchronized (lock) {
            writeCode(12);
            flush();
        }
    }

    @Override
    public void visitLine() {
        synchronized (lock) {
            writeCode(13);
            flush();
        }
    }

    @Override
    public void visitBytePair(byte from, byte to) {
        // When to is 0, only the single code from | 1 is sent and no operand follows; otherwise
        // from is sent unchanged, followed by to.
        synchronized (lock) {
            if (to == 0) {
                writeCode(from | 1);
            } else {
                writeCode(from);
                writeByte(to);
            }
            flush();
        }
    }

    @Override
    public void visitByte(byte stop) {
        // Trace: stop 0 becomes visitBytePair(49, 0), which sends the single byte 49 | 1 = 49;
        // stop 5 sends 48 and then 5. visitByteEnd and visitByteMark follow the same pattern with
        // 55/54 and 57/56.
        if (stop == 0) {
            visitBytePair((byte) 49, stop);
        } else {
            visitBytePair((byte) 48, stop);
        }
    }

    @Override
    public void visitInsnRange(byte start, int min, int max) {
        synchronized (lock) {
            // A zero start sends only code 51 and ignores min and max. Otherwise code 50 is
            // followed by start, the low byte of min, and max as a 4-byte big-endian int;
            // visitInsnRangeEnd uses the same layout with 53 and 52.
            if (start == 0) {
                writeCode(51);
            } else {
                writeCode(50);
                writeByte(start);
                writeByte(min);
                writeInt(max);
            }
            flush();
        }
    }

    @Override
    public void visitInsnRangeEnd(byte start, int min, int max) {
        synchronized (lock) {
            if (start == 0) {
                writeCode(53);
            } else {
                writeCode(52);
                writeByte(start);
                writeByte(min);
                writeInt(max);
            }
            flush();
        }
    }

    @Override
    public void visitByteEnd(byte s) {
        if (s == 0) {
            visitBytePair((byte) 55, s);
        } else {
            visitBytePair((byte) 54, s);
        }
    }

    @Override
    public void visitByteMark(byte s) {
        if (s == 0) {
            visitBytePair((byte) 57, s);
        } else {
            visitBytePair((byte) 56, s);
        }
    }

    @Override
    public void visitByteTag(byte s) {
        synchronized (lock) {
            // The tag byte itself is the command code, with no operands.
            writeCode(s);
            flush();
        }
    }

    @Override
    public void visitIntValue(int m) {
        synchronized (lock) {
            writeCode(64);
            writeInt(m);
            flush();
        }
    }

    @Override
    public void visitTypeEnd() {
        synchronized (lock) {
            writeCode(80);
            flush();
        }
    }

    @Override
    public void visitIntTriple(int min, int max, int alloc) {
        synchronized (lock) {
            // The thread is created on the first call and kept until closeStream. The command is
            // only queued here, so its bytes are written later on that thread, after this method
            // has returned.
            if (asyncThread == null) {
                asyncThread = new AsyncWriterThread(this);
                asyncThread.start();
            }
            AsyncWriterThread.enqueueFor(asyncThread, 96, min, max, alloc);
        }
    }

    @Override
    public void visitMember(int type, int min, String max, String alloc, int m, int s) {
        try {
            synchronized (lock) {
                String gen;
                // A null alloc is sent as a zero-length field; otherwise it is first converted by
                // Signatures.toInternalSignature.
                if (alloc == null) {
                    gen = null;
                } else {
                    gen = Signatures.toInternalSignature(alloc);
                }
                writeCode(112);
                writeByte(type);
                writeByte(min);
                // The name is sent with dots replaced by slashes, as UTF-8 bytes preceded by a
                // 2-byte length. out.write is called directly here, so its IOException is rethrown
                // unchecked by the outer catch.
                byte[] name = max.replace('.', '/').getBytes("UTF8");
                writeShort(name.length);
                out.write(name);
                if (gen == null) {
                    writeShort(0);
                } else {
                    byte[] d = gen.getBytes("UTF8");
                    writeShort(d.length);
                    out.write(d);
                }
                writeInt(m);
                writeInt(s);
                flush();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void visitIntEnd(int m) {
        // Values below 0, or 1000000 and above, are dropped without sending anything. Trace: m 0
        // becomes 600 and is sent as 600000; m 999999 is sent as 999999000, which still fits in an
        // int.
        if (m < 0 || m >= 1000000) {
            return;
        }
        synchronized (lock) {
            if (m == 0) {
                // 600 sec = 10 minutes
                m = 600;
            }
            writeCode(124);
            m *= 1000; // we need m in milliseconds for the Agent.
            writeInt(m);
            flush();
        }
    }

    @Override
    public void visitIntMark(int m) {
        synchronized (lock) {
            writeCode(125);
            // Only the low 16 bits of m reach the stream.
            writeShort(m);
            flush();
        }
    }

    @Override
    public void visitAll() {
        synchronized (lock) {
            writeCode(126);
            flush();
        }
    }

    @Override
    public void visitDone() {
        synchronized (lock) {
            writeCode(127);
            flush();
        }
    }

    @Override
    public void visitClose() {
        synchronized (lock) {
            // Sends nothing. The async thread reads this counter through getCount to throttle
            // queued writes.
            commandCount++;
        }
    }

    /**
     * Stops AsyncWriterThread and closes the streams.
     */
    void closeStream() {
        synchronized (lock) {
            // Both steps run under the lock the async thread waits on, so when that thread wakes
            // it finds running false or a null stream and returns without writing.
            if (asyncThread != null) {
                AsyncWriterThread.stopFor(asyncThread);
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception exc) {
                    // nop
                }
                // With out nulled, later commands fail in writeCode and repeated calls skip the
                // close.
                out = null;
            }
        }
    }

    static int getQueueSize() {
        return asyncQueueSize;
    }

    static Object getLock(CommandWriter w) {
        return w.lock;
    }

    static int getCount(CommandWriter w) {
        return w.commandCount;
    }

    static DataOutputStream getStream(CommandWriter w) {
        return w.out;
    }

    static void writeCodeTo(CommandWriter w, int code) {
        w.writeCode(code);
    }

    static void writeIntLittleEndianTo(CommandWriter w, int i) {
        w.writeIntLittleEndian(i);
    }

    static void writeIntTo(CommandWriter w, int i) {
        w.writeInt(i);
    }

    static void flushStream(CommandWriter w) {
        w.flush();
    }

    /**
     * The cast to the type variable T is unchecked and erased at run time, so checked exceptions
     * such as IOException escape methods that do not declare them. The RuntimeException return
     * type lets callers write throw sneakyThrow(th), so the compiler treats the call as the end of
     * the method.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
