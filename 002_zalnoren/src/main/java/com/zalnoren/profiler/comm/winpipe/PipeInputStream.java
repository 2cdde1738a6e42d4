/*
 * Reads bytes from the server's read pipe, whose handle NativeNamedPipe.getInputStream passes in,
 * and sends each request through NativeNamedPipe.readFromClient. A per-stream lock serializes
 * reads and closing. A zeroed handle makes later reads throw, and closing this stream closes the
 * whole pipe.
 */
package com.zalnoren.profiler.comm.winpipe;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the {@link InputStream} for the {@link NativeNamedPipe}.
 */
final class PipeInputStream extends InputStream {  
  /**
   * Guards the shared one-byte buffer and the handle, so concurrent reads and close on this stream
   * take turns.
   */
  private final Object lock = new Object();
  
  private final byte[] buffer = new byte[1];
  
  final NativeNamedPipe pipe;
  
  private long handle;
  
  PipeInputStream(NativeNamedPipe pipe, long handle) {
    this.pipe = pipe;
    this.handle = handle;
  }

  @Override
  public int read() throws IOException {
    synchronized (lock) {
      int ret = 0;

      if (NativeNamedPipe.debug) {
        NativeNamedPipe.log("[read][" + NativeNamedPipe.getReadPipeName(pipe)
            + "] one byte");
      }

      ret = readPipe(buffer, 0, 1);

      // The one-byte request must return exactly 1; a zero or negative native code is logged and
      // reported as end of stream.
      if (ret != 1) {
        NativeNamedPipe.logError("Failed to read from client err: " + ret, null);
        return -1;
      }

      // Masks to 0..255, so a byte of -1 comes back as 255 and is not mistaken for end of stream.
      return (buffer[0] & 0xFF);
    }
  }
  
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // An empty array is rejected even when len is 0, because off 0 is not below a length of 0.
    if ((b == null) || (off >= b.length) || (len > (b.length - off))) {
      throw new IllegalArgumentException("Invalid arguments");
    }
    
    synchronized (lock) {
      int ret = 0;
      
      if (NativeNamedPipe.debug) {
        NativeNamedPipe.log("[read][" + NativeNamedPipe.getReadPipeName(pipe)
            + "] buff: " + b.toString() + " off: " + off + " len: "
            + len);
      }
      
      ret = readPipe(b, off, len);
      
      // Only negative native codes become -1; a zero count is returned as is.
      if (ret < 0) {
        NativeNamedPipe.logError("Failed to read from client err: " + ret, null);
        return -1;
      }
      
      return ret;
    }
  }
  
  private int readPipe(byte[] b, int off, int len) throws IOException {
    if (handle == 0) {
      throw new IOException("Named pipe was closed");
    }

    int ret = 0;

    try {
      if (NativeNamedPipe.debug) {
        NativeNamedPipe.log("[readPipe]["
            + NativeNamedPipe.getReadPipeName(pipe) + "] read from native");
      }

      ret = NativeNamedPipe.readFromClient(this.handle, b, off, len);

      if (NativeNamedPipe.debug) {
        NativeNamedPipe.log("[readPipe]["
            + NativeNamedPipe.getReadPipeName(pipe) + "] readed: " + ret);
      }
    } catch (Throwable t) {
      NativeNamedPipe.logError("Failed to read from client", t);
      throw new IOException(t.getMessage());
    }

    return ret;
  }
  
  @Override
  public void close() throws IOException {
    // pipe.close calls back into this method once, and that inner call zeroes the handle. The
    // outer call then finds the handle zero and returns.
    pipe.close();
    synchronized (lock) {
      if (handle == 0) {
        return;
      }
      handle = 0;
      if (NativeNamedPipe.debug) {
        NativeNamedPipe.log("Close PipeInputStream for pipe: "
            + NativeNamedPipe.getReadPipeName(pipe));
      }
    }
  }
}
