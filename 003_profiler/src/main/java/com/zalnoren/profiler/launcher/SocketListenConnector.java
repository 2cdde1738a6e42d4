package com.zalnoren.profiler.launcher;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.ListeningConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.launching.IVMConnector;

/**
 * Implementation of a socket listen connector that provides the connection
 * arguments for virtual machines to be profiled.
 */
class SocketListenConnector implements IVMConnector {

  public String getIdentifier() {
    return "org.eclipse.jdt.launching.socketListenConnector";
  }

  public String getName() {
    return NLSMessages.profilerOptionsSocketListenConnector;
  }

  /**
   * Obtains single socket-listening transport connector supported by the JDI
   * framework
   * 
   * @return {@link Connector}
   * @throws CoreException if there is no available connector
   */
  private static ListeningConnector findSocketListeningConnector() throws CoreException {
      // Only the connector named com.sun.jdi.SocketListen is used; the first match wins.
      ListeningConnector sc = null;
      List listeningConnectors = Bootstrap.virtualMachineManager().listeningConnectors();
      Iterator cil = listeningConnectors.iterator();
      while (cil.hasNext()) {
          ListeningConnector lc = (ListeningConnector) cil.next();
          if (lc.name().equals("com.sun.jdi.SocketListen")) { //$NON-NLS-1$
            sc = lc;
            break;
          }
      }

      if (sc == null) {
        // 114 is the status code given to the missing-connector error.
        throw new CoreException(new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), 114,
            "Socket listening connector not available", null)); //$NON-NLS-1$
      }
      return sc;
  } 
      
  /**
   * Left empty because the connection is made elsewhere and only this connector's arguments are
   * used.
   */
  public void connect(Map arguments, IProgressMonitor monitor, ILaunch l) {
    /*
     * Connecting is not handled by this connector; only its arguments are used.
     */
  }

  public Map getDefaultArguments() throws CoreException {
      // Starts from the JDI connector's own default arguments and only changes the port.
      Map defaultArguments = findSocketListeningConnector().defaultArguments(); 
      // Override some attributes 
      defaultArguments = setDefaultPort(defaultArguments);
      return defaultArguments;
  }

  /**
   * Only the port is listed; other default arguments still come back from getDefaultArguments.
   */
  public List getArgumentOrder() {
    List argumentOrder = new ArrayList(1);
    argumentOrder.add("port"); //$NON-NLS-1$
    return argumentOrder;
  }
    
  static Map setDefaultPort(Map defaultArguments) {
      // Modify default port
      Connector.IntegerArgument portArgument = (Connector.IntegerArgument) defaultArguments.get("port"); //$NON-NLS-1$
      // Connectors without a port argument are returned unchanged.
      if (portArgument != null ) {
          // 5115 matches the PROF_PORT default used when launching.
          portArgument.setValue(5115);
      }
      return defaultArguments;
  }     
}
