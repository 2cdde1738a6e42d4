/*
 * Supplies the fixed identifier and localized display name of the IPC choice among connector
 * options.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.profiler.NLSMessages;

final class IpcConnectorOption extends ConnectorOption {
    
    public String getIdentifier() {
        return "com.zalnoren.profiler.launcher.ipcConnector";
    }

    public String getName() {
        return NLSMessages.profilerOptionsIPCConnector;
    }

}
