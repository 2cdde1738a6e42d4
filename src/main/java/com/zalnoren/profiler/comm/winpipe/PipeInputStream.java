package com.zalnoren.profiler.comm.winpipe;

import java.io.IOException;
import java.io.InputStream;

/**
 * This stream could be used to read data from an opened named pipe 
 *
 */
final class PipeInputStream extends InputStream {
    /** To prevent the handle from changing in {@link #close} while read is in progress */
    private final Object lock = new Object();
    
    /** The handle to work with */
    private long handle;
    
    /** if {@link #read()} is performed than used to read single byte of data */
    private final byte[] singleByte = new byte[1];

    /** The unique winpipe on which data are read */
    final NativeNamedPipe pipe;
    
    /**
     * Construct PipeInputStream on the specified pipe work with the
     * already initiated handle
     * 
     * @param pipe -   The pipe from which data are read
     * @param handle - The native handle from which data are read
     */
    PipeInputStream(NativeNamedPipe pipe, long handle) {
        this.pipe = pipe;
        this.handle = handle;
    }

    public int read() throws IOException {
        synchronized(lock) {
            if(NativeNamedPipe.debug)
                NativeNamedPipe.debug("[read][" + NativeNamedPipe.getReadPipeName(pipe) + "] one byte");
            
            // Any result other than exactly 1, including 0 bytes read or an error code, is
            // reported as end of stream (-1).
            int err = readPipe(singleByte, 0, 1);
            if(err != 1) {
                NativeNamedPipe.log("Failed to read from client err: " + err, null);
                return -1;
            }
            
            // Masking keeps the byte in 0..255 so it is never confused with the -1 end marker.
            return singleByte[0] & 0xff;
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // An empty array always fails because off >= 0 equals its length; negative off or len are
        // not rejected here.
        if(b == null || off >= b.length || len > b.length - off) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        
        synchronized(lock) {
            if(NativeNamedPipe.debug)
                NativeNamedPipe.debug("[read][" + NativeNamedPipe.getReadPipeName(pipe)
                        + "] buff: " + b.toString() + " off: " + off + " len: " + len);
            
            int err = readPipe(b, off, len);
            // A negative native code becomes -1, end of stream; 0 is passed through as a normal
            // count.
            if(err < 0) {
                NativeNamedPipe.log("Failed to read from client err: " + err, null);
                return -1;
            }
            
            return err;
        }
    }

    /**
     * Try to read specified len count of bytes from the pipe.
     * 
     * @param b    - the buffer used for read
     * @param off  - the offset from which data will be put into the b
     * @param len  - the max count of bytes to be read thru
     * 
     * @return the count of the bytes read, or a negative error code
     */
    private int readPipe(byte[] b, int off, int len) throws IOException {
        int err = 0;
        
        // Ensure that handle is not closed
        if(handle == 0)
            throw new IOException("Named pipe was closed");
        
        try {
            if(NativeNamedPipe.debug)
                NativeNamedPipe.debug("[readPipe][" + NativeNamedPipe.getReadPipeName(pipe) + "] read from native");

            err = NativeNamedPipe.readFromClient(handle, b, off, len);
            
            if(NativeNamedPipe.debug)
                NativeNamedPipe.debug("[readPipe][" + NativeNamedPipe.getReadPipeName(pipe) + "] readed: " + err);
        } catch(Throwable e) {
            NativeNamedPipe.log("Failed to read from client", e);
            throw (IOException)new IOException().initCause(e);
        }
        return err;
    }
    
    /**
     * The pipe is closed first and outside lock, so a blocked read holding lock does not stop the
     * native handle from closing; pipe.close calls this method again, which then finds handle 0
     * only after this call sets it.
     */
    public void close() throws IOException {
        // Close the pipe
        pipe.close();
        synchronized(lock) {
            if(handle == 0)
                return;
                        
            // Reset the handle
            handle = 0;
            
            if(NativeNamedPipe.debug)
                NativeNamedPipe.debug("Close PipeInputStream for pipe: " + NativeNamedPipe.getReadPipeName(pipe));
        }
    }
}
