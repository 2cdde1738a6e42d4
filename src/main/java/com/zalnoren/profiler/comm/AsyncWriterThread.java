package com.zalnoren.profiler.comm;

import com.zalnoren.profiler.ProfilerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronously writes the commands that do not need answer from the Agent.
 * Commands that need response must be written directly to the output stream
 * after acquiring commandWriter.lock.
 */
final class AsyncWriterThread extends Thread {
    /**
     * Not synchronized itself; every access happens while holding CommandWriter.getLock(owner).
     */
    private final List queue = new ArrayList(CommandWriter.getQueueSize());
    private volatile boolean running = true;
    
    final CommandWriter owner;

    AsyncWriterThread(CommandWriter owner) {
        super("AsyncCmdThread"); //$NON-NLS-1$
        this.owner = owner;
        this.setPriority(Thread.NORM_PRIORITY - 1);
    }

    /**
     * Dispatches to commandWriter the non-valuable commands.
     * The dispatching is done by placing the commands in
     * the queue which is later used and flushed by the
     * AsyncWriterThread.
     */
    private void enqueue(int code, int param1, int param2, int param3) {
        QueuedCommand cmd = new QueuedCommand(code, param1, param2, param3);
        synchronized (CommandWriter.getLock(this.owner)) {
            queue.add(cmd);
            // Wakes the run loop, which waits on this same lock when the queue is empty.
            CommandWriter.getLock(this.owner).notify();
        }
    }

    private void stopRunning() {
        synchronized (CommandWriter.getLock(this.owner)) {
            // Set under the lock and followed by notify so a waiting run loop wakes, sees false
            // and exits.
            running = false;
            CommandWriter.getLock(this.owner).notify();
        }
    }

    @Override
    public void run() {
        int sent = 0; // number of written commands to the socket
        while (running) {
            synchronized (CommandWriter.getLock(this.owner)) {
                if (queue.isEmpty()) {
                    try {
                        // Interrupts are ignored; the loop then rechecks running and the queue.
                        CommandWriter.getLock(this.owner).wait();
                    } catch (InterruptedException e) {
                        // nop
                    }
                } else {
                    QueuedCommand cmd = (QueuedCommand)queue.remove(0);
                    
                    // If the number of written commands to the socket exceeds
                    // internal restriction then wait a second
                    if ((sent - CommandWriter.getCount(this.owner)) > CommandWriter.getQueueSize()) {
                        try {
                            CommandWriter.getLock(this.owner).wait(1000);
                        } catch (InterruptedException e) {
                            // nop
                        }
                    }
                    
                    // Rechecked after the wait; returning here drops the command already removed.
                    if (!running || CommandWriter.getStream(this.owner) == null) {
                        // stop the thread if the work is done or the stream is closed.
                        return;
                    }
                    
                    try {
                        if (false) {
                            // the writers throw IOException unchecked; this lets it be caught here
                            throw new IOException();
                        }
                        // Fields go out in this fixed order, arg1 little-endian and the rest
                        // through writeIntTo.
                        CommandWriter.writeCodeTo(this.owner, QueuedCommand.getOpcode(cmd));
                        CommandWriter.writeIntLittleEndianTo(this.owner, QueuedCommand.getArg1(cmd));
                        CommandWriter.writeIntTo(this.owner, QueuedCommand.getArg2(cmd));
                        CommandWriter.writeIntTo(this.owner, QueuedCommand.getArg3(cmd));
                        CommandWriter.flushStream(this.owner);
                        sent++;
                    } catch (IOException e) {
                        if (!ProfilerStreamThread.isConnectionClosed(e)) {
                            ProfilerUtils.error("AsyncCmdThread.run", "Writing command failed with: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // Any write failure ends the thread, and queued commands stay unsent.
                        break;
                    }
                }
            }
        }
    }

    static void enqueueFor(AsyncWriterThread t, int code, int param1, int param2, int param3) {
        t.enqueue(code, param1, param2, param3);
    }

    static void stopFor(AsyncWriterThread t) {
        t.stopRunning();
    }
}
