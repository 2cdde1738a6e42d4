package com.zalnoren.profiler.launcher;

import com.zalnoren.profiler.NLSMessages;

/**
 * Connector identified as the profiler's IPC connector. It reuses the
 * arguments of the socket listen connector.
 */
final class IpcConnector extends SocketListenConnector {
    /**
     * Only the identifier and name differ from the socket listen connector; the arguments are
     * inherited.
     */
    public String getIdentifier() {
        return "com.zalnoren.profiler.launcher.ipcConnector";
    }

    public String getName() {
        return NLSMessages.profilerOptionsIPCConnector;
    }
}
