/*
 * Immutable holder for one queued command: an opcode plus three int arguments. AsyncWriterThread
 * reads them back through the static accessors and sends arg1 little-endian, arg2 and arg3
 * big-endian.
 */
package com.zalnoren.profiler.comm;

final class QueuedCommand {
    private final int opcode;
    private final int arg1;
    private final int arg2;
    private final int arg3;

    QueuedCommand(int opcode, int arg1, int arg2, int arg3) {
        this.opcode = opcode;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    static int getOpcode(QueuedCommand cmd) {
        return cmd.opcode;
    }

    static int getArg1(QueuedCommand cmd) {
        return cmd.arg1;
    }

    static int getArg2(QueuedCommand cmd) {
        return cmd.arg2;
    }

    static int getArg3(QueuedCommand cmd) {
        return cmd.arg3;
    }
}
