/*
 * Offers a socket-listen connector choice for the profiler's connect tab. It reports one argument
 * name, "port", and builds its defaults from the JDI SocketListen listening connector found
 * through the Eclipse JDI bootstrap. The port in those defaults is overwritten with 5115 before
 * they reach the tab.
 */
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

class ConnectorOption implements IVMConnector {
	public String getName() {
		return NLSMessages.profilerOptionsSocketListenConnector;
	}

	public String getIdentifier() {
		return "org.eclipse.jdt.launching.socketListenConnector"; //$NON-NLS-1$
	}

	/**
	 * The tab builds one field editor per name in this list and in this order, so this option
	 * shows only a port field.
	 */
	public List getArgumentOrder() {
		List list = new ArrayList(1);
		list.add("port"); //$NON-NLS-1$
		return list;
	}

	public Map getDefaultArguments() throws CoreException {
		Map jdiArgs = findSocketListeningConnector().defaultArguments();
		return applyDefaultPort(jdiArgs);
	}
	
	public void connect(Map arguments, IProgressMonitor monitor, ILaunch launch) {
	}
	
	/**
	 * Changes the IntegerArgument inside the passed map and returns that same map; without a
	 * "port" entry the map is returned unchanged.
	 */
	static Map applyDefaultPort(Map jdiArgs) {
		Connector.IntegerArgument portArg = (Connector.IntegerArgument) jdiArgs.get("port"); //$NON-NLS-1$
		if (portArg != null) {
			portArg.setValue(5115);
		}
		return jdiArgs;
	}

	/**
	 * Takes the first listening connector named com.sun.jdi.SocketListen; if none matches, it
	 * fails with status code 114.
	 */
	private static ListeningConnector findSocketListeningConnector() throws CoreException {
		ListeningConnector connector = null;
		List connectors = Bootstrap.virtualMachineManager().listeningConnectors();
		for (Iterator it = connectors.iterator(); it.hasNext();) {
			ListeningConnector next = (ListeningConnector) it.next();
			if (next.name().equals("com.sun.jdi.SocketListen")) { //$NON-NLS-1$
				connector = next;
				break;
			}
		}
		if (connector == null) {
			throw new CoreException(new Status(IStatus.ERROR, ProfilerUIPlugin
					.getSymbolicName2(), 114, "Socket listening connector not available", null)); //$NON-NLS-1$
		}
		return connector;
	}
}
