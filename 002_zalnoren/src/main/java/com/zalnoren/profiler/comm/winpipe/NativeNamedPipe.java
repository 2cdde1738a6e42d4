package com.zalnoren.profiler.comm.winpipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple wrapper over native windows named pipes. The server process creates
 * a read and a write pipe and waits for a client process to connect to both
 * of them. All streams must be obtained from one and the same pipe object.
 */
public final class NativeNamedPipe {

  /**
   * Read once at class load; changing the system property later has no effect.
   */
  static final boolean debug = Boolean.getBoolean("prof.ipc.debug");
  
  private static final String dllName = System.getProperty("prof.ipc.dllname", "profileripc");
  
  private static final String dllName64 = System.getProperty("prof.ipc.dllname.64bit", "profileripc64");

  /**
   * Static because the native library is shared by every pipe instance; create and close calls are
   * serialized through it.
   */
  private static final Object libraryLock = new Object();
  
  /**
   * Guards the two handles and the cached streams of this instance only.
   */
  private final Object stateLock = new Object();

  private final int timeout;
  
  private final String readPipeName, writePipeName;
  
  /**
   * One-element arrays let nativeCreatePipe hand back the handle by writing into them; zero means
   * not created or closed.
   */
  private final long[] readHandle = new long[1], writeHandle = new long[1];
  
  private PipeInputStream inputStream = null;
  
  private PipeOutputStream outputStream = null;
  
  static {
    try {
      if (debug) {
        log("Loading library...");
      }
      
      // fall back to the 64-bit library if the default one can't be loaded
      try {
        // If neither library loads, the error is only logged below and every native call later
        // fails with UnsatisfiedLinkError.
        System.loadLibrary(dllName);
      } catch(UnsatisfiedLinkError t) {
        System.loadLibrary(dllName64);
      }

      if (debug) {
        log("Initializing library...");
      }
      int errCode = nativeInit();
      if (errCode < 0) {
        throw new Exception("Failed to initialize library, errCode: 0x"
            + Integer.toHexString(errCode));
      }
      if (debug) {
        log("Library initialized");
      }
    } catch (Throwable t) {
      // Initialization failures are logged, not rethrown, so class loading still succeeds.
      logError(t.getMessage(), t);
    }
  }
  
  /**
   * Create named pipe
   * 
   * @param pipeName The name of the pipe
   * @param timeout The wait timeout
   * 
   */
  public NativeNamedPipe(String pipeName,
                    int timeout) throws IOException {
    if (pipeName == null  || pipeName.trim().length() == 0) {
      throw new IllegalArgumentException("pipeName is empty or null");
    }
    
    // Two pipes per name: with "prof" the read pipe is \\.\pipe\profR and the write pipe is
    // \\.\pipe\profW.
    readPipeName = "\\\\.\\pipe\\" + pipeName + "R";
    writePipeName = "\\\\.\\pipe\\" + pipeName + "W";
    
    if (timeout > 0) {
      this.timeout = timeout;
    } else {
      // Zero or negative timeouts become -1, which nativeWaitClient takes as "no timeout given".
      this.timeout = -1;
    }
    
    int errCode = 0;

    // create local read pipe
    try {
      if (debug) {
        log("Creating read pipe: " + readPipeName);
      }
      readHandle[0] = 0;
      synchronized (libraryLock) {
        // The length in chars is passed because the native side receives the name as a char array.
        errCode = nativeCreatePipe(readPipeName.toCharArray(), readPipeName.length(), readHandle);
      }
    } catch(Throwable t) {
      logError("Failed to create read pipe", t);
      // Native errors and link errors are both turned into IOException with only the message kept.
      throw new IOException(t.getMessage());
    }
    if(errCode < 0) {
      // If the write pipe fails after the read pipe was created, the read handle stays open;
      // close() must still be called to free it.
      throw new IOException("Failed to create read pipe err: " + errCode);
    }
    
    if (debug) {
      log("Creating read pipe finish handle: 0x"
          + Long.toHexString(readHandle[0]));
    }
    

    try {
      if(debug) {
        log("Creating write pipe: " + writePipeName);
      }
      // create local write pipe
      writeHandle[0] = 0;
      synchronized (libraryLock) {
        errCode = nativeCreatePipe(writePipeName.toCharArray(), writePipeName.length(), writeHandle);
      }
    } catch (Throwable t) {
      logError("Failed to create write pipe", t);
      throw new IOException(t.getMessage());
    }
    
    if(errCode < 0) {
      throw new IOException("Failed to create write pipe err: " + errCode);
    }
    
    if (debug) {
      log("Creating write pipe finish handle: 0x"
          + Long.toHexString(writeHandle[0]));
    }
  }

  /**
   * Wait for client connection
   */
  public void waitForClients() throws IOException {
    long rdh = 0;
    long wdh = 0;
    
    // The handles are copied under the lock so the blocking native waits run without holding it,
    // letting close() proceed meanwhile.
    synchronized (stateLock) {
      if (readHandle[0] == 0) {
        throw new IOException("Named read pipe was closed");
      }
      rdh = readHandle[0];
      
      if (writeHandle[0] == 0) {
        throw new IOException("Named write pipe was closed");
      }
      wdh = writeHandle[0];
    }

    int errCode = 0;
    try {
      // wait for a client on read pipe
      if (debug) {
        log("Wait for client on read pipe: " + readPipeName);
      }
      // Blocks until a client connects or the timeout ends; the read pipe must be connected before
      // the write pipe is waited on.
      errCode = nativeWaitClient(rdh, timeout);
    } catch (Throwable t) {
      logError("Failed to wait for read client", t);
      throw new IOException(t.getMessage());
    }
    if (errCode < 0) {
      throw new IOException("Failed to wait for read client err: " + errCode);
    }
    if (debug) {
      log("Client connected to read pipe: " + readPipeName);
    }

    try {
      // wait for a client on write pipe
      if (debug) {
        log("Wait for client on write pipe: " + writePipeName);
      }
      errCode = nativeWaitClient(wdh, timeout);
    } catch (Throwable t) {
      logError("Failed to wait for write client", t);
      throw new IOException(t.getMessage());
    }
    if (errCode < 0) {
      throw new IOException("Failed to wait for write client err: " + errCode);
    }
    if (debug) {
      log("Client connected to write pipe: " + writePipeName);
    }
  }

  /**
   * Close the pipe connection and free system resources
   */
  public void close() throws IOException {
    long rdh = 0, wdh = 0;
    PipeOutputStream retOut = null;
    PipeInputStream retIn = null;
    
    // Handles and streams are detached under the lock so close runs at most once per handle even
    // when called again from the streams.
    synchronized (stateLock) {
      if(readHandle[0] != 0) {
        rdh = readHandle[0];
        readHandle[0] = 0;
      }
      
      if(writeHandle[0] != 0) {
        wdh = writeHandle[0];
        writeHandle[0] = 0;
      }
      
      retOut = outputStream;
      outputStream = null;
      
      retIn = inputStream;
      inputStream = null;
    }

    // Native close calls run outside stateLock, so a concurrent getInputStream or getOutputStream
    // sees the zeroed handles and fails.
    closeWritePipe(wdh);
    closeReadPipe(rdh);
    
    if (retOut != null) {
      // Closing a stream calls back into this close(); the handles are already zero by then, so it
      // does nothing more.
      retOut.close();
      retOut = null;
    }

    if (retIn != null) {
      retIn.close();
      retIn = null;
    }
  }

  private void closeWritePipe(long wdh) throws IOException {
    int errCode;
    if (wdh != 0) {
      try {
        // close the write pipe
        if (debug) {
          log("Close write pipe: " + writePipeName);
        }
        synchronized (libraryLock) {
          errCode = nativeClosePipe(wdh);
        }
      } catch (Throwable t) {
        logError("Failed to close write pipe", t);
        // A thrown error aborts close() before the read pipe and streams are closed, though the
        // handles are already zeroed.
        throw new IOException(t.getMessage());
      }
      if (errCode < 0) {
        // A negative native result is only logged; close continues.
        logError("Failed to close write pipe err: " + errCode, null);
      } else {
        if (debug) {
          log("Write pipe Closed: " + writePipeName);
        }
      }
    }
  }

  private void closeReadPipe(long rdh) throws IOException {
    int errCode;
    if (rdh != 0) {
      try {
        // close the read pipe
        if (debug) {
          log("Close read pipe: " + readPipeName);
        }
        synchronized (libraryLock) {
          errCode = nativeClosePipe(rdh);
        }        
      } catch (Throwable t) {
        logError("Failed to close read pipe", t);
        throw new IOException(t.getMessage());
      }
      if (errCode < 0) {
        logError("Failed to close read pipe err: " + errCode, null);
      } else {
        if (debug) {
          log("Read pipe Closed: " + readPipeName);
        }
      }
    }
  }

  
  /**
   * Get output stream for the pipe
   * 
   * @return the output stream object
   */
  public OutputStream getOutputStream() throws IOException {
    synchronized (stateLock) {
      if (writeHandle[0] == 0) {
        throw new IOException("Named write pipe was closed");
      }
      if (outputStream == null) {
        // The stream keeps its own copy of the handle, so it must be invalidated separately when
        // the pipe closes.
        outputStream = new PipeOutputStream(this, writeHandle[0]);
      }
      
      // Every caller gets the same stream instance until close.
      return outputStream;
    }
  }
  
  /**
   * Get input stream for the pipe
   * 
   * @return the input stream object
   */
  public InputStream getInputStream() throws IOException {
    synchronized (stateLock) {
      if (readHandle[0] == 0) {
        throw new IOException("Named read pipe was closed");
      }
      if (inputStream == null) {
        inputStream = new PipeInputStream(this, readHandle[0]);
      }
      
      return inputStream;
    }
  }

  /**
   * Initialize the native library.
   * 
   * @return Negative error code on failure
   */
  private static native int nativeInit();
  
  /**
   * Create server named pipe
   * 
   * @param pipeName Pipe name
   * @param len Length of the pipe name
   * @param ppHandle New pipe handle accepted through array
   * 
   * @return Negative error code on failure
   */
  private static native int nativeCreatePipe(char[] pipeName, int len,
                                             long[] ppHandle);
  
  /**
   * Close the pipe
   * 
   * @param pHandle Pipe handle
   * 
   * @return Negative error code on failure
   */
  private static native int nativeClosePipe(long pHandle);
  
  /**
   * Wait for remote client to connect to the created pipe.
   * 
   * @param pHandle Pipe handle
   * @param timeout The wait timeout, -1 if none was given
   * 
   * @return Negative error code on failure
   */
  private static native int nativeWaitClient(long pHandle,
                                                int timeout);
  
  /**
   * Write into local pipe
   * 
   * @param pHandle Pipe handle
   * @param buff Buffer to write
   * @param offset Buffer offset
   * @param length Amount of data to write
   * 
   * @return Error code or amount of written data
   */
  private static native int nativeWriteToClient(long pHandle,
                                                   byte[] buff,
                                                   int offset,
                                                   int length);
  
  /**
   * Read from local pipe
   * 
   * @param pHandle Pipe handle
   * @param buff Buffer to fill with the data read from the pipe
   * @param offest Buffer offset
   * @param length Amount of data to read
   * 
   * @return Error code or amount of readed data
   */
  private static native int nativeReadFromClient(long pHandle,
                                                    byte[] buff,
                                                    int offest,
                                                    int length);
  
  static void logError(String msg, Throwable t) {
    System.out.println("[NativeNamedPipe] " + msg);
    if (t != null) {
      t.printStackTrace();
    }
  }
  
  static void log(String msg) {
    debugLog(msg, null);
  }
  
  static void debugLog(String msg, Throwable t) {
    if(debug) {
      // Errors always print; debug messages go through the same printer only when debug is on.
      logError(msg, t);
    }
  }
  
  static String getReadPipeName(NativeNamedPipe pipe) {
    return pipe.readPipeName;
  }
  
  static String getWritePipeName(NativeNamedPipe pipe) {
    return pipe.writePipeName;
  }
  
  static int readFromClient(long pHandle, byte[] buff, int offest, int length) {
    return nativeReadFromClient(pHandle, buff, offest, length);
  }

  static int writeToClient(long pHandle, byte[] buff, int offset, int length) {
    return nativeWriteToClient(pHandle, buff, offset, length);
  }

}
