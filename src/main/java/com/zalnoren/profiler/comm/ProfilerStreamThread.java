package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.Connection;
import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.ProfilerStore;
import com.zalnoren.profiler.records.AgentHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * The base class for the socket and Named Pipe ProfilerServer.
 */
public abstract class ProfilerStreamThread extends Thread implements Connection {
    /**
     * Contains the information got from the profiled instance.
     */
    private final ProfilerStore state = new ProfilerStore();

    /** Receives the connection events and the read records. */
    private final ProgressListener handler;

    /** Reader of the records sent from the profiled instance. */
    private InputReader input;

    /** Writer of the commands sent to the profiled instance. */
    private CommandWriter output;

    ProfilerStreamThread(ProgressListener handler) {
        super("ProfilerInputStream-Thread"); //$NON-NLS-1$
        this.handler = handler;
    }

    public final InstructionVisitor getVisitor() {
        return output;
    }

    public final ProfileSession getSession() {
        return state;
    }

    /**
     * Stops listening to the agent and clears internal structures.
     */
    public void disconnect() {
        // The input is not closed here; the running thread closes its own copy when run() ends.
        input = null;
        if (output != null) {
            output.closeStream();
            output = null;
        }
    }

    /**
     * Both streams must be set before start(), because run() reads the input field. The command
     * writer exists before the reading thread begins.
     */
    final void startStreams(InputStream in, int bufSize1, OutputStream out, int bufSize2) {
        output = new CommandWriter(new DataOutputStream(new BufferedOutputStream(out, bufSize2)));
        input = new InputReader(new DataInputStream(new BufferedInputStream(in, bufSize1)));
        setPriority(Thread.NORM_PRIORITY);
        start();
    }

    /**
     * Tests if the transmission throwable is caused by closed connection
     * @param e transmission error
     */
    public static boolean isConnectionClosed(Throwable e) {
        // The match goes by the text prefix of the localized message. A SocketException with other
        // wording or no message is reported as an error.
        if (!(e instanceof SocketException)) {
            return false;
        }
        String msg = e.getLocalizedMessage();
        if (msg == null) {
            return false;
        }
        if (!msg.startsWith("Connection reset") //$NON-NLS-1$
                && !msg.startsWith("Connection aborted") //$NON-NLS-1$
                && !msg.startsWith("Software caused connection abort") //$NON-NLS-1$
                && !msg.startsWith("Broken pipe") //$NON-NLS-1$
                && !msg.startsWith("Socket closed")) { //$NON-NLS-1$
            return false;
        }
        return true;
    }

    @Override
    public void run() {
        // The reader is copied into a local first because disconnect() may set the field to null
        // while this thread runs. The close at the end still reaches the stream that was actually
        // read.
        final InputReader reader = input;
        handler.onStart();
        try {
            // The agent header is the first thing on the stream, so it must be read before any
            // record. A failure here skips the record loop.
            sendInitialHandshake();
            readRecords();
        } catch (Throwable t) {
            // A connection dropped by either side counts as a normal end. It is not reported to
            // the listener.
            if (!isConnectionClosed(t)) {
                handler.onError(t);
            }
        }
        // Every Throwable is caught above, so the reader is always closed and onStop always runs
        // last.
        reader.close();
        
        state.accumulateTime();
        
        handler.onStop();
    }

    private void sendInitialHandshake() throws IOException {
        AgentHeader info = new AgentHeader(input);
        state.addSink(info);
        
        handler.onEvent(info);
    }

    private void readRecords() throws IOException {
        RecordReader records = new RecordReader(input, handler, state);
        // The loop ends only by an exception. EOFException is the normal end of the stream and
        // ends it quietly. Other runtime failures and errors are logged with the current and
        // previous record and then rethrown.
        try {
            while (true) {
                records.readNext();
            }
        } catch (EOFException ex) {
        } catch (RuntimeException ex) {
            // The record context is logged before rethrowing, because the caller only sees the
            // throwable.
            ProfilerUtils.error("ProfilerServerBase.do_prof_records", "ERROR IN: " + records.describe(), null); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        } catch (Error err) {
            ProfilerUtils.error("ProfilerServerBase.do_prof_records", "ERROR IN: " + records.describe(), null); //$NON-NLS-1$ //$NON-NLS-2$
            throw err;
        }
    }
}
