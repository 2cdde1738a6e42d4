/*
 * Accepts one agent connection over a named pipe whose name ends with the given id. It then hands
 * the pipe's streams to startStreams, which starts this thread reading records. Only the accepting
 * direction exists: writeString always throws.
 */
package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.comm.winpipe.NativeNamedPipe;

import java.io.IOException;

/**
 * Initializes streams that communicates with the Agent
 * via the Named Pipe standard Windows mechanism.
 */
public final class NamedPipeServer extends ProfilerStreamThread {
    /**
     * Buffer sizes for the input and output streams, read from system properties with defaults
     * 8192 and 512.
     */
    private static final int inBufferSize = Integer.getInteger("prof.ipc.in_buf_size", 8192).intValue(); //$NON-NLS-1$
    private static final int outBufferSize = Integer.getInteger("prof.ipc.out_buf_size", 512).intValue(); //$NON-NLS-1$
    
    private NativeNamedPipe pipe;
    /**
     * True only while waitForClients is blocking; the finally clears it whether the wait succeeds
     * or fails.
     */
    private boolean connected;
    
    public NamedPipeServer(ProgressListener c) {
        super(c);
    }
    
    public String readString(int id, int timeout) throws IOException {
        pipe = new NativeNamedPipe("ZalnoRenProfilerPipe" + id, timeout); //$NON-NLS-1$
        try {
            if (false) {
                // the native call throws IOException unchecked; this lets it be caught here
                throw new IOException();
            }
            connected = true;
            pipe.waitForClients();
        } catch (IOException ex) {
            // On failure the pipe is closed and the exception rethrown, so no streams are opened.
            closePipe();
            throw ex;
        } finally {
            connected = false;
        }
        openStreams();
        return "IPC";
    }
    
    public void writeString(String host, int id) {
        throw new NoSuchMethodError();
    }
    
    private void openStreams() throws IOException {
        startStreams(pipe.getInputStream(), inBufferSize, pipe.getOutputStream(), outBufferSize);
    }
    
    public void disconnect() {
        super.disconnect();
        closePipe();
    }
    
    private void closePipe() {
        if (pipe != null) {
            try {
                pipe.close();
            } catch (Exception e) {
                //nop
            }
            pipe = null;
        }
    }

}
