/*
 * Writes bytes to the server's write pipe, whose handle NativeNamedPipe.getOutputStream passes in,
 * through NativeNamedPipe.writeToClient under a per-stream lock. A zeroed handle marks the stream
 * closed. Closing it also closes the whole pipe, including its input stream.
 */
package com.zalnoren.profiler.comm.winpipe;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of the {@link OutputStream} for the {@link NativeNamedPipe}.
 */
final class PipeOutputStream extends OutputStream {
  private final Object lock = new Object();
  
  private final byte[] buffer = new byte[1];
  
  final NativeNamedPipe pipe;
  
  private long handle;

  PipeOutputStream(NativeNamedPipe pipe, long handle) {
    this.pipe = pipe;
    this.handle = handle;
  }

  @Override
  public void write(int b) throws IOException {
    synchronized (lock) {
      // Only the low eight bits are kept, so 0x1FF is sent as the byte 0xFF.
      buffer[0] = (byte) b;
      writePipe(buffer, 0, 1);
    }
  }
  
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // An empty array is rejected even when len is 0, since off 0 is not below length 0.
    if ((b == null) || (off >= b.length) || (len > (b.length - off))) {
      throw new IllegalArgumentException("Invalid arguments");
    }
    
    synchronized (lock) {
      if(NativeNamedPipe.debug) {
        NativeNamedPipe.log("[write][" + NativeNamedPipe.getWritePipeName(pipe)
            + "] buff: " + b.toString() + " off: " + off + " len: "
            + len);
      }

      writePipe(b, off, len);
    }
  }
  
  private void writePipe(byte[] b, int off, int len) throws IOException {
    if (handle == 0) {
      throw new IOException("Named pipe was closed");
    }

    int ret = 0;

    try {
      if (NativeNamedPipe.debug) {
        NativeNamedPipe.log("[writPipe]["
            + NativeNamedPipe.getWritePipeName(pipe) + "] buff: "
            + b.toString() + " off: " + off + " len: " + len);
      }

      ret = NativeNamedPipe.writeToClient(this.handle, b, off, len);

      if (NativeNamedPipe.debug) {
        NativeNamedPipe.log("[writPipe]["
            + NativeNamedPipe.getWritePipeName(pipe) + "] written: " + ret);
      }
    } catch (Throwable t) {
      NativeNamedPipe.logError("Failed to write to client", t);
      throw new IOException(t.getMessage());
    }

    // Negative native codes raise an IOException, whereas the input side returns -1. A
    // non-negative count is not compared with len.
    if (ret < 0) {
      throw new IOException("Failed to write to client err: " + ret);
    }
  }
  
  @Override
  public void close() throws IOException {
    // pipe.close re-enters this method once, and that inner call zeroes the handle. The outer call
    // then finds the handle zero and returns.
    pipe.close();
    synchronized (lock) {
      if (handle == 0) {
        return;
      }

      if (NativeNamedPipe.debug) {
        NativeNamedPipe.log("Close PipeOutputStream for pipe: "
            + NativeNamedPipe.getWritePipeName(pipe));
      }

      handle = 0;
    }
  }
}
