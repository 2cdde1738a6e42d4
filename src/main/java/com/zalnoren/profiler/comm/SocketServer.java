/*
 * Connects to the agent over TCP, either by accepting one incoming connection on a port
 * (readString) or by dialing out to a host and port (writeString). Both paths pass the socket's
 * streams to startStreams, which starts this thread reading records.
 */
package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.io.ProgressListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Initializes socket streams that communicates with the Agent.
 */
public final class SocketServer extends ProfilerStreamThread {
    private static final int inBufferSize = Integer.getInteger("prof.socket.in_buf_size", 8192).intValue(); //$NON-NLS-1$
    private static final int outBufferSize = Integer.getInteger("prof.socket.out_buf_size", 512).intValue(); //$NON-NLS-1$

    private ServerSocket serverSocket;
    private Socket socket;

    public SocketServer(ProgressListener c) {
        super(c);
    }

    public String readString(int port, int timeout) throws IOException {
        serverSocket = new ServerSocket(port);
        // With 0 or less, accept blocks with no limit; a positive value makes it throw
        // SocketTimeoutException after that many milliseconds.
        if (timeout > 0) {
            serverSocket.setSoTimeout(timeout);
        }
        try {
            // The finally closes the listening socket whether accept succeeds or times out, so the
            // port is released and no second agent can connect.
            socket = serverSocket.accept(); // blocks until agent connects
        } finally {
            // only a single connection is accepted
            closeServer();
        }
        openStreams();
        // Returns the connecting agent's IP address as text.
        return socket.getInetAddress().getHostAddress();
    }

    public void writeString(String host, int port) throws IOException {
        socket = new Socket(host, port);
        openStreams();
    }

    /**
     * startStreams calls Thread.start, so each instance can open streams only once; a second
     * readString or writeString would throw IllegalThreadStateException.
     */
    private void openStreams() throws IOException {
        // newly created Socket, start thread;
        startStreams(socket.getInputStream(), inBufferSize, socket.getOutputStream(), outBufferSize);
    }

    public void disconnect() {
        super.disconnect();
        closeSocket();
        closeServer();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                //nop
            }
            socket = null;
        }
    }
    
    private void closeServer() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                //nop
            }
            serverSocket = null;
        }
    }
}
