package com.zalnoren.profiler.comm.winpipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implemented as a wrapper over a native dll that provide
 * Windows named pipes synchronous interface.
 *<p>
 * Every named pipe is constructed with a string pipeName
 * (2 pipes are constructed, one for reading and one for writing
 * data; each is named with the prefix in the pipeName being the initial name):<br>
 * R name: \\.\pipe\pipeName + "R"<br>
 * W name: \\.\pipe\pipeName + "W"
 * <p>
 * The DLL file name is determined either by the system property: (prof.ipc.dllname) or <i>profileripc</i>
 * if not set. If that library cannot be loaded, the name given by the system property
 * (prof.ipc.dllname.64bit) or <i>profileripc64</i> is loaded instead.
 *<p>
 * The DLL is loaded from the Java library path ( System property: java.library.path).
 * <p>
 * If the verbose mode is on (the value of the boolean system property prof.ipc.debug is true)
 * then a verbose logging is performed through the NativeNamedPipe.log method
 */
public final class NativeNamedPipe {
    /** Verbose logging*/
    static final boolean debug = Boolean.getBoolean("prof.ipc.debug");
    
    /** The dll name to be loaded*/
    private final static String dllName = System.getProperty("prof.ipc.dllname", "profileripc");
    
    /** The dll name to be loaded in 64 Bit Environment*/
    private final static String dllName64 = System.getProperty("prof.ipc.dllname.64bit", "profileripc64");

    /** To be synchronized before calls to methods that open or close a pipe */
    private static final Object pipeLock = new Object();
    
    /** Object lock to prevent changing state of the pipe (mainly closing the pipe while actually used) */
    private final Object stateLock = new Object();
    
    /** The timeout of waiting for client connection. */
    private final int waitTimeout;

    /** <i>readPipeName = "\\\\.\\pipe\\" + pipeName + "R" */
    private final String readPipeName;
    
    /** <i>writePipeName = "\\\\.\\pipe\\" + pipeName + "W" */
    private final String writePipeName;
    
    /** Array to store the result of native handle creation */
    private final long[] readHandle = new long[1];

    /** Array to store the result of native handle creation */
    private final long[] writeHandle = new long[1];
    
    /** The input stream of this pipe or null if not created*/
    private PipeInputStream inputStream = null;
    
    /** The output stream of this pipe or null if not created*/
    private PipeOutputStream outputStream = null;
    
    /**
     * Init native pipe library 
     */
    static {
        // Any failure here, from loading or from nativeInit, is only logged, so the class still
        // loads; later native calls then fail with UnsatisfiedLinkError, which the callers wrap in
        // IOException.
        try {
            if(debug)
                debug("Loading library...");

            // The 64-bit name is tried only when the first name throws UnsatisfiedLinkError; if
            // both fail, the second error reaches the outer catch and is logged.
            try {
                // Try to load 32-bit library
                System.loadLibrary(dllName);
            } catch (UnsatisfiedLinkError e) {
                // Probably 64-bit library. Try load it
                System.loadLibrary(dllName64);
            }
            if(debug)
                debug("Initializing library...");
                
            // Init pipe library
            int res = nativeInit();
            // A negative result is turned into an exception only so that it shares the logging
            // path below; it never reaches the caller of the class.
            if(res < 0) {
                throw new Exception("Failed to initialize library, errCode: 0x" + Integer.toHexString(res));
            }
            if(debug)
                debug("Library initialized");
        } catch (Throwable e) {
            log(e.getMessage(), e);
        }
    }

    /**
     * Constructs a named Windows pipe
     * 
     * @param pipeName - Corresponding names of the two named pipes: <br>
     *        for this usage if pipeName = "myPipeName" readPipe name is: "\\\\.\\pipe\\myPipeNameR"<br>
     *        and writePipe name will be "\\\\.\\pipe\\myPipeNameW"   
     * 
     * @param timeout - Specifies the time to wait
     *                for client to be connected; a non-positive value is stored as -1. 
     */
    public NativeNamedPipe(String pipeName, int timeout) throws IOException {
        // A name made only of whitespace is rejected, but a name that passes is used untrimmed, so
        // " a" gives "\\.\pipe\ aR".
        if(pipeName == null || pipeName.trim().length() == 0)
            throw new IllegalArgumentException("pipeName is empty or null");

        // Build internal pipe names
        this.readPipeName = "\\\\.\\pipe\\" + pipeName + "R";
        this.writePipeName = "\\\\.\\pipe\\" + pipeName + "W";
        
        // Zero and negative timeouts both become -1, for example 0 gives -1 and 5000 stays 5000;
        // -1 is what nativeWaitClient receives.
        if(timeout > 0) {
            this.waitTimeout = timeout;
        } else {
            this.waitTimeout = -1;
        }
        
        int err = 0;
        try {
            if(debug)
                debug("Creating read pipe: " + readPipeName);

            // A handle of 0 means "not open" throughout this class, so the slot is cleared before
            // the native call fills it.
            readHandle[0] = 0;
            // Creation and closing are serialized across all instances through the static
            // pipeLock.
            synchronized(pipeLock) {
                err = nativeCreatePipe(readPipeName.toCharArray(), readPipeName.length(), readHandle);
            }
        } catch(Throwable e) {
            log("Failed to create read pipe", e);
            throw (IOException)new IOException().initCause(e);
        }
        // If the write pipe fails after this, the read pipe created here stays open and the
        // constructor throws with no close.
        if(err < 0) {
            throw new IOException("Failed to create read pipe err: " + err);
        } else {
            if(debug)
                debug("Creating read pipe finish handle: 0x" + Long.toHexString(readHandle[0]));
        }        

        try {
            if(debug)
                debug("Creating write pipe: " + writePipeName);

            writeHandle[0] = 0;
            synchronized(pipeLock) {
                err = nativeCreatePipe(writePipeName.toCharArray(), writePipeName.length(), writeHandle);
            }
        } catch(Throwable e) {
            log("Failed to create write pipe", e);
            throw (IOException)new IOException().initCause(e);
        }
        if(err < 0) {
            throw new IOException("Failed to create write pipe err: " + err);
        } else {
            if(debug)
                debug("Creating write pipe finish handle: 0x" + Long.toHexString(writeHandle[0]));
        }
    }
    
    /**
     * Starts listening for client to connect, first on the read pipe
     * and then on the write pipe.
     */
    public void waitForClients() throws IOException {

        // Handles are copied under stateLock so the blocking waits below run without holding it; a
        // concurrent close can then zero the fields while a wait is still using the copied handle.
        long readPipeHandle = 0;
        long writePipeHandle = 0;
        synchronized(stateLock) {
            if(readHandle[0] == 0)
                throw new IOException("Named read pipe was closed");

            readPipeHandle = readHandle[0];
            
            if(writeHandle[0] == 0)
                throw new IOException("Named write pipe was closed");

            writePipeHandle = writeHandle[0];
        }
        
        int err = 0;
        try {
            if(debug)
                debug("Wait for client on read pipe: " + readPipeName);

            // The read pipe must get its client before the write pipe is waited on, so a client
            // has to connect in the same order, R then W.
            err = nativeWaitClient(readPipeHandle, waitTimeout);
        } catch(Throwable e) {
            log("Failed to wait for read client", e);
            throw (IOException)new IOException().initCause(e);
        }
        if(err < 0) {
            throw new IOException("Failed to wait for read client err: " + err);
        } else {
            if(debug)
                debug("Client connected to read pipe: " + readPipeName);
        }

        try {
            if(debug)
                debug("Wait for client on write pipe: " + writePipeName);

            err = nativeWaitClient(writePipeHandle, waitTimeout);
        } catch(Throwable e) {
            log("Failed to wait for write client", e);
            throw (IOException)new IOException().initCause(e);
        }
        if(err < 0) {
            throw new IOException("Failed to wait for write client err: " + err);
        } else {
            if(debug)
                debug("Client connected to write pipe: " + writePipeName);
        }
    }
    
    /**
     * Closes the pipe if it is opened.
     *  
     */
    public void close() throws IOException {
        // Handles and streams are detached under stateLock and then closed outside it, so a second
        // close finds zeros and does nothing.
        PipeOutputStream os = null;
        PipeInputStream is = null;

        long readPipeHandle = 0;
        long writePipeHandle = 0;

        // Ensure that nobody uses the pipe now
        synchronized(stateLock) {
            if(readHandle[0] != 0) {
                readPipeHandle = readHandle[0];
                readHandle[0] = 0;
            }
            if(writeHandle[0] != 0) {
                writePipeHandle = writeHandle[0];
                writeHandle[0] = 0;
            }
            os = this.outputStream;
            this.outputStream = null;
            is = this.inputStream;
            this.inputStream = null;
        }

        // The write pipe is closed before the read pipe; if closing the write pipe throws, the
        // read pipe and streams are not closed.
        closeWritePipe(writePipeHandle);
        closeReadPipe(readPipeHandle);

        // Close streams
        if(os != null) {
            // Stream close calls back into this close; that nested call finds all fields cleared
            // and returns at once.
            os.close();
            os = null;
        }
        if(is != null) {
            is.close();
            is = null;
        }
    }
    
    /**
     * Closes the write pipe if it is opened.
     */
    private void closeWritePipe(long closeHandle) throws IOException {
        // A zero handle means already closed or never opened, so nothing is done.
        if(closeHandle != 0) {
            int err = 0;
            try {
                if(debug)
                    debug("Close write pipe: " + writePipeName);

                synchronized(pipeLock) {
                    err = nativeClosePipe(closeHandle);
                }
            } catch(Throwable e) {
                log("Failed to close write pipe", e);
                throw (IOException)new IOException().initCause(e);
            }
            // A negative native result on close is only logged, not thrown, so close still goes on
            // to the other pipe.
            if(err < 0) {
                log("Failed to close write pipe err: " + err, null);
            } else {
                if(debug)
                    debug("Write pipe Closed: " + writePipeName);
            }
        }
    }
    
    /**
     * Closes the read pipe if it is opened.
     */
    private void closeReadPipe(long closeHandle) throws IOException {
        // A zero handle means already closed or never opened, so nothing is done.
        if(closeHandle != 0) {
            int err = 0;
            try {
                if(debug)
                    debug("Close read pipe: " + readPipeName);

                synchronized(pipeLock) {
                    err = nativeClosePipe(closeHandle);
                }
            } catch(Throwable e) {
                log("Failed to close read pipe", e);
                throw (IOException)new IOException().initCause(e);
            }
            // A negative native result is logged only, so close continues with the streams.
            if(err < 0) {
                log("Failed to close read pipe err: " + err, null);
            } else {
                if(debug)
                    debug("Read pipe Closed: " + readPipeName);
            }
        }
    }    
    
    /**
     * Request the pipe output stream to write -
     * writes to the {@link #writePipeName} pipe
     * 
     * @return the output stream for writing
     */
    public OutputStream getOutputStream() throws IOException {
        // One stream is created lazily per pipe and the same instance is returned on later calls
        // until close clears it.
        synchronized(stateLock) {
            if(writeHandle[0] == 0)
                throw new IOException("Named write pipe was closed");
            
            if(this.outputStream == null) {
                // The stream keeps its own copy of the handle; close of this pipe later sets that
                // copy to 0 through the stream's close.
                this.outputStream = new PipeOutputStream(this, writeHandle[0]);
            }
            return this.outputStream;
        }
    }
    
    /**
     * Request the pipe input stream to read -
     * read from the {@link #readPipeName} pipe 
     * 
     * @return the input stream for reading
     */
    public InputStream getInputStream() throws IOException {
        // Same lazy single-instance rule as for the output stream, for the read handle.
        synchronized(stateLock) {
            if(readHandle[0] == 0)
                throw new IOException("Named read pipe was closed");
            
            if(this.inputStream == null) {
                this.inputStream = new PipeInputStream(this, readHandle[0]);
            }
            return this.inputStream;
        }
    }

    /**
     * Initializes native pipe library.
     * @return a negative error code if the initialization failed
     */
    private static native int nativeInit();
    
    /**
     * Creates the pipe.
     * 
     * @return a negative error code if the pipe could not be created
     */
    private static native int nativeCreatePipe(char[] pipe, int len, long[] handle);

    /**
     * Closes the pipe.
     * 
     * @param closeHandle the pipe to be closed.
     * @return a negative error code if the pipe could not be closed
     */
    private static native int nativeClosePipe(long closeHandle);
    
    /**
     * Waits for a client to connect to the pipe (call the native library).
     * 
     * @param tmpClientPipeHandle the pipe on which to wait.
     * @param timeout specifies the time to wait
     *                for client to be connected.
     *  
     * @return a negative error code if failed.
     */
    private static native int nativeWaitClient(long tmpClientPipeHandle, int timeout);

    /**
     * Write data on the pipe (call the native library).
     * 
     * @param writeHandle the pipe, on which to be written.
     * @param destArray the array holding the data to be written.
     * @param dstOffset the start offset in the array.
     * @param dstSize the number of bytes to be written.
     * @return a negative error code if failed.
     */
    private static native int nativeWriteToClient(long writeHandle, byte[] destArray, int dstOffset, int dstSize);
    
    /**
     * Read data from the pipe.
     * 
     * @param readHandle the pipe from which data to be read.
     * @param destArray the destination array where data to be read;
     * @param dstOffset the start offset in the destination array.
     * @param dstSize the number of bytes to be read.
     * @return if succeed - count of the bytes read, if error - an error code.
     */
    private static native int nativeReadFromClient(long readHandle, byte[] destArray, int dstOffset, int dstSize);

    /**
     * Logs info message and a stack trace from e parameter if not null
     * @param msg the info to be logged
     * @param e an exception which stack trace to be logged
     */
    static void log(String msg, Throwable e) {
        System.out.println("[NativeNamedPipe] " + msg);
        if(e != null)
            e.printStackTrace();
    }
    
    /**
     * Debug log
     * @param msg the string to be logged
     */
    static void debug(String msg) {
        debugLog(msg, null);
    }
    
    /**
     * Debug log
     * @param msg the string to be logged
     * @param t the {@link Throwable} to be logged
     */
    static void debugLog(String msg, Throwable t) {
        // The check is repeated here because some callers call debug without testing the flag
        // first.
        if(debug) {
            log(msg, t);
        }
    }
    
    /**
     * Getter for the write pipe name
     * @param p NativeNamedPipe
     * @return String representation of the write pipe identifier
     */
    static String getWritePipeName(NativeNamedPipe p) {
        return p.writePipeName;
    }
    
    /**
     * Getter for the read pipe name
     * @param p NativeNamedPipe
     * @return String representation of the read pipe identifier
     */
    static String getReadPipeName(NativeNamedPipe p) {
        return p.readPipeName;
    }

    /**
     * @see PipeOutputStream#writePipe
     */
    static int writeToClient(long writeHandle, byte[] destArray, int dstOffset, int dstSize) {
        // These package-level wrappers exist so the stream classes can reach the private natives.
        return nativeWriteToClient(writeHandle, destArray, dstOffset, dstSize);
    }
    
    /**
     * @see PipeInputStream#readPipe
     */
    static int readFromClient(long readHandle, byte[] destArray, int dstOffset, int dstSize) {
        return nativeReadFromClient(readHandle, destArray, dstOffset, dstSize);
    }
    
}
