package com.zalnoren.profiler.comm.winpipe;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This stream could be used to send data thru an opened named pipe 
 *
 */
final class PipeOutputStream extends OutputStream {

    /** To prevent the handle from changing in {@link #close} while write is in progress */
    private final Object lock = new Object();
    
    /** The handle to work with */
    private long handle;
    
    /** if {@link #write(int)} is performed than used to store the byte to be written */
    private final byte[] singleByte = new byte[1];
    
    /** The unique winpipe on which data are written */
    final NativeNamedPipe pipe;
    
    /**
     * Construct PipeOutputStream on the specified pipe and work with the
     * already initiated handle
     * 
     * @param pipe   - The pipe on which data are written 
     * @param handle - The native handle on which data are written
     */
    PipeOutputStream(NativeNamedPipe pipe, long handle) {
        this.pipe = pipe;
        this.handle = handle;
    }
    
    public void write(int b) throws IOException {
        synchronized(lock) {
            // Only the low 8 bits of b are written, as OutputStream requires.
            singleByte[0] = (byte) b;
            writePipe(singleByte, 0, 1);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // An empty array always fails because off >= 0 equals its length; negative off or len are
        // not rejected here.
        if(b == null || off >= b.length || len > b.length - off) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        
        synchronized(lock) {
            if(NativeNamedPipe.debug)
                NativeNamedPipe.debug("[write][" + NativeNamedPipe.getWritePipeName(pipe)
                        + "] buff: " + b.toString() + " off: " + off + " len: " + len);
            
            writePipe(b, off, len);
        }
    }

    /**
     * Try to write specified len count of bytes thru the pipe.
     * 
     * @param b    - the byte[] containing data the be written
     * @param off  - the offset from which data will be written to the pipe
     * @param len  - the max count of bytes to be written 
     * 
     * @throws IOException if write to pipe fails
     */
    private void writePipe(byte[] b, int off, int len) throws IOException {
        int err = 0;
        
        // Ensure that handle is not closed
        if(handle == 0)
            throw new IOException("Named pipe was closed");
        
        try {
            if(NativeNamedPipe.debug)
                NativeNamedPipe.debug("[writPipe][" + NativeNamedPipe.getWritePipeName(pipe)
                        + "] buff: " + b.toString() + " off: " + off + " len: " + len);

            // Write to native pipe
            err = NativeNamedPipe.writeToClient(handle, b, off, len);
            
            if(NativeNamedPipe.debug)
                NativeNamedPipe.debug("[writPipe][" + NativeNamedPipe.getWritePipeName(pipe) + "] written: " + err);
        } catch(Throwable th) {
            NativeNamedPipe.log("Failed to write to client", th);
            throw (IOException)new IOException().initCause(th);
        }
        
        // Only negative codes are errors; a non-negative count smaller than len is not checked, so
        // a short write goes unreported.
        if(err < 0) {
            throw new IOException("Failed to write to client err: " + err);
        }
    }
    
    /**
     * The pipe is closed before lock is taken, so a write blocked in native code does not keep the
     * handle open; the reentrant call from pipe.close returns early once handle is 0.
     */
    public void close() throws IOException {
        // Close the pipe
        pipe.close();
        synchronized(lock) {
            if(handle == 0)
                return;
            
            if(NativeNamedPipe.debug)
                NativeNamedPipe.debug("Close PipeOutputStream for pipe: " + NativeNamedPipe.getWritePipeName(pipe));
            
            // Reset the handle
            handle = 0;
        }
    }
}
