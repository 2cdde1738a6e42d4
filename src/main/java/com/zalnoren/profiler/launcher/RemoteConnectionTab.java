/*
 * Builds the profiler's remote-connect tab: a project editor, a combo of three connectors, one
 * field editor per connector argument and an allow-terminate check box. initializeFrom first makes
 * a copy of the configuration whose connect-map "port" holds PROF_PORT, which
 * LaunchSupport.finishLaunch reads, and then fills the widgets from that copy. Choosing a
 * connector rebuilds the argument editors from that connector's default JDI arguments.
 * performApply reverses the swap: the edited port goes to PROF_PORT, and the map gets back the
 * remembered port, or 8000. The fields are shared across these calls, so createControl must run
 * before initializeFrom or performApply.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.UIImage;
import com.sun.jdi.connect.Connector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.debug.ui.IJavaDebugUIConstants;
import org.eclipse.jdt.internal.debug.ui.launcher.AbstractJavaMainTab;
import org.eclipse.jdt.internal.debug.ui.launcher.LauncherMessages;
import org.eclipse.jdt.internal.launching.SocketAttachConnector;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMConnector;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;

/**
 * Registers itself with every argument editor it creates, so each edit refreshes the dialog
 * through propertyChange.
 */
public final class RemoteConnectionTab extends AbstractJavaMainTab implements IPropertyChangeListener {
	private static final String 	tabName = LauncherMessages.JavaConnectTab_Conn_ect_20;
	private static final String connectionTypeLabel = LauncherMessages.JavaConnectTab_Connect_ion_Type__7;
	private static final String connectionPropertiesLabel = LauncherMessages.JavaConnectTab_Connection_Properties_1;
	private static final String allowTerminateLabel = LauncherMessages.JavaConnectTab__Allow_termination_of_remote_VM_6;
	private static final String projectMissingMessage = LauncherMessages.JavaConnectTab_Project_does_not_exist_14;
	private static final String invalidMessageSuffix = LauncherMessages.JavaConnectTab__is_invalid__5;
	
    /**
     * Combo index i maps to connectors[i]; connectors[0] is the default in setDefaults and the
     * fallback for a missing or unknown identifier.
     */
    private final IVMConnector[] connectors;
    
    //Map of Strings to FieldEditors
    private final Map fieldEditors = new HashMap();
    
    private Combo connectorCombo;
    private Composite propertiesComposite;
    private Button allowTerminateButton;
    /**
     * JDI arguments of selectedConnector, looked up by name to choose each editor's type, to
     * convert stored values and to validate integer text.
     */
    private Map defaultArguments;
    private IVMConnector selectedConnector;
    /**
     * Connect map port of the configuration last shown, -1 if it had none. performApply
     * writes it back to the connect map, or 8000 if it was never set.
     */
    private int port = -1;

    /**
     * Order here fixes the combo order and the default: socket attach first, then ConnectorOption,
     * then IpcConnectorOption.
     */
    RemoteConnectionTab() {
        connectors = new IVMConnector[] {
	            new SocketAttachConnector(),
				new ConnectorOption(),
				new IpcConnectorOption(),
			};
    }
	
	/**
	 * Sections are added top to bottom; the combo, properties composite and check box must exist
	 * before initializeFrom writes into them.
	 */
	public void createControl(Composite parent) {
    	Composite comp = createLayoutComposite(parent);
		createProjectSection(comp);
		createConnectorSection(comp);
		createPropertiesSection(comp);
		createAllowTerminateCheck(comp);
		setControl(comp);
		// Reuses the help context of the JDT debug UI connect tab by appending that suffix to the
		// JDT debug UI plugin id.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(
			getControl(),
			new StringBuffer(IJavaDebugUIConstants.PLUGIN_ID).append(".launch_configuration_dialog_connect_tab").toString()); //$NON-NLS-1$
	}
	
	private static Composite createLayoutComposite(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Zero spacing leaves the gaps between sections to the explicit vertical spacers.
		layout.verticalSpacing = 0;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL));
		return comp;
	}
	
	private void createProjectSection(Composite comp) {
		createProjectEditor(comp);
		createVerticalSpacer(comp, 1);
	}
	
	private void createConnectorSection(Composite comp) {
		Group group = createGroup(comp, 1, connectionTypeLabel);
		createConnectorCombo(group);
		createVerticalSpacer(comp, 1);
	}
	
	private void createConnectorCombo(Composite group) {
		String[] names = new String[connectors.length];
		for (int i = 0; i < connectors.length; i++) {
			names[i] = connectors[i].getName();
		}
		// Read-only, so the text can only be one of the connector names; initializeConnector
		// selects a connector by setting the text to its name.
		connectorCombo = createCombo(group, SWT.READ_ONLY, names);
		connectorCombo.addSelectionListener(new ConnectorSelectionListener(this));
	}
	
	private void createPropertiesSection(Composite comp) {
		Group group = createGroup(comp, 2, connectionPropertiesLabel);
		// Two columns hold a label and a field for each argument; handleConnectorChanged disposes
		// and refills its children.
		propertiesComposite = createGridComposite(group, 2);
		createVerticalSpacer(comp, 2);
	}
	
	private void createAllowTerminateCheck(Composite comp) {
		allowTerminateButton = createCheckButton(comp, allowTerminateLabel);
		allowTerminateButton.addSelectionListener(new AllowTerminateListener(this));
	}
	
	private static Group createGroup(Composite parent, int cols, String text) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout(cols, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(text);
		return group;
	}
	
	private static Composite createGridComposite(Composite parent, int cols) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(cols, false));
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return comp;
	}
	
	private static Combo createCombo(Composite parent, int flags, String[] values) {
		Combo combo = new Combo(parent, flags);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (values != null) {
			combo.setItems(values);
		}
		combo.setVisibleItemCount(30);
		// A fresh combo already points at connectors[0] before any configuration is loaded.
		combo.select(0);
		return combo;
	}

    /**
     * Without a Java element in context, only the allow-terminate flag and connector are set; with
     * one, the project and a generated name are filled in as well.
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		IJavaElement jElement = getContext();
		if (jElement == null) {
			initializeAttributes(config);
		} else {
			initializeDefaults(config, jElement);	
		}
	}
	
	private void initializeDefaults(ILaunchConfigurationWorkingCopy config, IJavaElement jElement) {
		initializeJavaProject(jElement, config);
		initializeName(config, jElement);
		initializeAttributes(config);
	}

	/**
	 * If getUnderlyingResource throws, the error is logged and the configuration is renamed to the
	 * empty string.
	 */
	private void initializeName(ILaunchConfigurationWorkingCopy config, IJavaElement jElement) {
		String name = ""; //$NON-NLS-1$
		try {
			IResource resource = jElement.getUnderlyingResource();
			if (resource != null) {
				name = resource.getName();
				// Get rid of extension
				int index = name.lastIndexOf('.');
				// Example: Main.java becomes Main, but .project keeps its name because a dot at
				// index 0 is not stripped.
				if (index > 0) {
					name = name.substring(0, index);
				}
			} else {
				name = jElement.getElementName();
			}
			// generateName makes the name unique among the existing launch configurations.
			name = getLaunchConfigurationDialog().generateName(name);
		} catch(JavaModelException e) {
		    ProfilerUtils.error("ProfilerJavaConnectTab.initName", null, e); //$NON-NLS-1$
		}
		config.rename(name);
	}

	private void initializeAttributes(ILaunchConfigurationWorkingCopy config) {
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, false);
		// Stores the socket attach connector's identifier as the default connector.
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, connectors[0].getIdentifier());
	}
	
	/**
	 * All three steps read the port-swapped copy, so the port field shows PROF_PORT;
	 * withProfilerPort must come first because it also sets this.port.
	 */
	public void initializeFrom(ILaunchConfiguration config) {
		config = withProfilerPort(config);
		super.initializeFrom(config);
		initializeAllowTerminate(config);
		initializeConnector(config);
	}
	
	/**
	 * Returns a copy whose connect map "port" is PROF_PORT (default 5115). The port found in this
	 * config's stored map is remembered in port, else -1. On CoreException the original config is
	 * returned.
	 */
	private ILaunchConfiguration withProfilerPort(
			ILaunchConfiguration config) {
		// Reset for each configuration shown, so a port from an earlier configuration is never
		// written back to this one.
		this.port = -1;
		try {
			// The copy is not saved here; it only gives the widgets a connect map to read.
			ILaunchConfigurationWorkingCopy copy = config.copy("profile_remote"); //$NON-NLS-1$
			Map connMap = copy.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map)null);
			String portStr;
			if (connMap == null) {
				connMap = new HashMap(2);
			} else {
				portStr = (String) connMap.get("port"); //$NON-NLS-1$
				if (portStr != null && port == -1) {
					// A non-numeric value makes parseInt throw NumberFormatException, which is not
					// caught here and so leaves the method.
					this.port = Integer.parseInt(portStr);
				}
			}
			// Works on a new HashMap, so the put below does not touch the map object that
			// getAttribute returned.
			connMap = copyMap(connMap);
			// Example: with no PROF_PORT the copy's port becomes "5115"; with PROF_PORT 6000 it
			// becomes "6000", while a stored port of "8001" stays in this.port.
			portStr = String.valueOf(copy.getAttribute("com.zalnoren.profiler.launcher.PROF_PORT", 5115)); //$NON-NLS-1$
			connMap.put("port", portStr); //$NON-NLS-1$
			copy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connMap);
			config = copy;
		} catch (CoreException e) {
			ProfilerUtils.error("ProfilerJavaConnectTab.initPort", null, e); //$NON-NLS-1$
		}
		return config;
	}

	/**
	 * Shallow copy: keys and values are shared with the source, and null in gives null out.
	 */
	private static Map copyMap(Map map) {
		if (map == null) {
			return null;
		}
		Map newMap = new HashMap();
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			newMap.put(key, map.get(key));
		}
		return newMap;
	}

	private void initializeAllowTerminate(ILaunchConfiguration config) {
		boolean terminate = false;
		try {
			terminate = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, false);
		} catch(CoreException e) {
		    ProfilerUtils.error("ProfilerJavaConnectTab.initAllowTerminateFrom", null, e); //$NON-NLS-1$
		}
		// Defaults to unchecked when the attribute is missing or cannot be read.
		allowTerminateButton.setSelection(terminate);
	}
	
	private void initializeConnector(ILaunchConfiguration config) {
		try {
			String identifier = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, (String)null);
			// findConnector never returns null: a null or unknown identifier yields connectors[0].
			IVMConnector connector = findConnector(identifier);
			connectorCombo.setText(connector.getName());
	        // Must run before the value loop, so fieldEditors and defaultArguments belong to this
	        // connector; it does nothing if that connector is already shown.
	        handleConnectorChanged();
	        
	        Map connMap = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map)null);
	        if (connMap == null) {
	        	return;
	        }       
            // Map values are strings converted by argument type; an entry with no editor, such as
            // "hostname" for a connector without that argument, is skipped.
            for (Iterator it = connMap.keySet().iterator(); it.hasNext(); ) {
                String name = (String)it.next();
                String value = (String)connMap.get(name);
                setArgumentValue(name, value);
            }	
		} catch(CoreException e) {
		    ProfilerUtils.error("ProfilerJavaConnectTab.initConnectorFrom", null, e); //$NON-NLS-1$
		}
	}
	
	private IVMConnector findConnector(String id) {
		if (id != null) {
			for (int i = 0; i < connectors.length; i++) {
				if (connectors[i].getIdentifier().equals(id)) {
					return connectors[i];
				}
			}
		}
		return connectors[0];
	}
    
    private void handleConnectorChanged() {
        int index = connectorCombo.getSelectionIndex();
        // An index of -1, meaning nothing is selected, leaves the current editors as they are.
        if (index < 0 || index >= connectors.length) return;
        
        IVMConnector connector = connectors[index];
		if (connector.equals(selectedConnector)) {
			// Argument fields (and values) are the same
			return;
		}

		// Set before the defaults are fetched; reselecting the same connector keeps the current
		// editors and the values in them.
		selectedConnector = connector;

        // Get the connector's arguments
        try {
	        // For ConnectorOption these are the JDI SocketListen defaults with the port set to
	        // 5115.
	        defaultArguments = connector.getDefaultArguments();
        } catch (CoreException e) {
        	ProfilerUtils.error("ProfilerJavaConnectTab.handleConnectorComboModified", null, e); //$NON-NLS-1$
        	return;
        }
        
		// Clear old arguments
		Control[] children = propertiesComposite.getChildren();
		for (int i = 0; i < children.length; i++) {
			// Removes the old editors' labels and fields; fieldEditors is emptied next in
			// createArgumentEditors.
			children[i].dispose();
		}
		
		createArgumentEditors(connector);
		// Propagate size change
		propertiesComposite.getParent().getParent().layout();
		propertiesComposite.layout(true);
		
		// Lets the dialog rerun isValid and refresh its buttons for the new editors.
		updateLaunchConfigurationDialog();
    }
    
    /**
     * One new PreferenceStore backs all editors of this connector; its defaults are the JDI
     * argument values, and loadDefault puts them on screen. Argument types with no matching editor
     * get no entry in fieldEditors.
     */
    private void createArgumentEditors(IVMConnector connector) {
    	fieldEditors.clear();
		PreferenceStore store = new PreferenceStore();
		
        List orderedArgs = connector.getArgumentOrder();
        for (Iterator it = orderedArgs.iterator(); it.hasNext(); ) {
        	String name = (String)it.next();
	        Connector.Argument arg = (Connector.Argument)defaultArguments.get(name);
	        String argName = arg.name();
	        String argLabel = arg.label();
	        
	        FieldEditor editor = null;
	        if (arg instanceof Connector.StringArgument) {
	        	store.setDefault(argName, arg.value());
	        	editor = new StringFieldEditor(argName, argLabel, propertiesComposite);
	        } else if (arg instanceof Connector.SelectedArgument) {
	        	List list = ((Connector.SelectedArgument)arg).choices();
	        	String[][] choices = toChoiceArray(list);
	        	store.setDefault(argName, arg.value());
	        	editor = new ComboFieldEditor(argName, argLabel, choices, propertiesComposite);
	        } else if (arg instanceof Connector.BooleanArgument) {	 
	        	store.setDefault(argName, ((Connector.BooleanArgument)arg).booleanValue());
	        	editor = new BooleanFieldEditor(argName, argLabel, propertiesComposite);
	        } else if (arg instanceof Connector.IntegerArgument) {
	        	store.setDefault(argName, ((Connector.IntegerArgument)arg).intValue());
	        	editor = new IntegerFieldEditor(argName, argLabel, propertiesComposite);
	        } else {
	        	// skip unknown types of arguments
	        }
	        
	        if (editor != null) {
	        	editor.setPreferenceStore(store);
	        	editor.loadDefault();
	        	editor.setPropertyChangeListener(this);
		        fieldEditors.put(name, editor);
	        }
        }
    }
    
    /**
     * Each choice serves as both label and value, the pair form ComboFieldEditor takes; example:
     * [a, b] becomes {{a, a}, {b, b}}.
     */
    private static String[][] toChoiceArray(List choicesList) {
    	String[][] choices = new String[choicesList.size()][2];
    	int i = 0;
    	for (Iterator it = choicesList.iterator(); it.hasNext(); ) {
    		String choice = (String)it.next();
    		choices[i][0] = choice;
    		choices[i][1] = choice;
    		i++;
    	}
    	return choices;
    }
    
    /**
     * Writes the string into the editor's store as the argument's type and reloads the widget.
     * Names without an editor are ignored, and non-numeric text for an integer argument makes
     * parseInt throw.
     */
    private void setArgumentValue(String name, String value) {
        FieldEditor editor = (FieldEditor)fieldEditors.get(name);
	    if (editor != null) {
		    IPreferenceStore store = editor.getPreferenceStore();
	        Connector.Argument arg = (Connector.Argument)defaultArguments.get(name);
	        if (arg instanceof Connector.StringArgument) {
	        	store.setValue(name, value);
	        } else if (arg instanceof Connector.SelectedArgument) {
	        	store.setValue(name, value);
	        } else if (arg instanceof Connector.BooleanArgument) {
		        // Any text other than "true", in any letter case, gives false.
		        store.setValue(name, Boolean.valueOf(value).booleanValue());
	        } else if (arg instanceof Connector.IntegerArgument) {
	        	store.setValue(name, Integer.parseInt(value));
	        } else {
	        	// skip unknown types
	        	return;
	        }
	        // load reads the current store value, not the default, into the widget.
	        editor.load();
	    }
    }
    
    /**
     * The connect map is rebuilt from the editors alone, so entries of the stored map that have no
     * editor are not kept.
     */
    public void performApply(ILaunchConfigurationWorkingCopy config) {
    	config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, fProjText.getText().trim());
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, allowTerminateButton.getSelection());
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, selectedConnector.getIdentifier());

        mapResources(config);
        
        Map connMap = new HashMap(fieldEditors.size());
        for (Iterator it = fieldEditors.keySet().iterator(); it.hasNext(); ) {
        	String name = (String)it.next();
        	String value = getArgumentValue(name);
        	if (value != null) {
        		connMap.put(name, value);
        	}
        }
        // Example: the user types 6000 and the shown configuration had port "8001": PROF_PORT
        // becomes 6000 and the map's port goes back to "8001", or to "8000" if none was stored. A
        // connector without a port argument leaves both untouched.
        String portStr = (String) connMap.get("port"); //$NON-NLS-1$
        if (portStr != null) {
        	config.setAttribute("com.zalnoren.profiler.launcher.PROF_PORT", Integer.parseInt(portStr)); //$NON-NLS-1$
        	connMap.put("port", String.valueOf(port != -1 ? port : 8000)); //$NON-NLS-1$
        }
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connMap);
    }
    
    private String getArgumentValue(String name) {
        FieldEditor editor = (FieldEditor)fieldEditors.get(name);
        // store() copies the widget value into the store first, so the value read is what is on
        // screen.
        editor.store();
	    IPreferenceStore store = editor.getPreferenceStore();
        Connector.Argument arg = (Connector.Argument)defaultArguments.get(name);
        if (arg instanceof Connector.StringArgument) {
        	return store.getString(name);
        } else if (arg instanceof Connector.SelectedArgument) {
        	return store.getString(name);
        } else if (arg instanceof Connector.BooleanArgument) {
        	return Boolean.toString(store.getBoolean(name));
        } else if (arg instanceof Connector.IntegerArgument) {
        	// Unknown argument types return null, and performApply drops those names from the map.
        	return Integer.toString(store.getInt(name));
        } else {
        	// skip unknown types
        	return null;
        }
    }

	/**
	 * A null project skips the existence check. Only integer editors are checked, by the JDI
	 * argument's isValid on the raw text, and the first invalid one sets an error message built
	 * from its description.
	 */
	public boolean isValid(ILaunchConfiguration config) {
		
		setErrorMessage(null);
		setMessage(null);

		IJavaProject project = getJavaProject();
		if (project != null && !project.exists()) {
			setErrorMessage(projectMissingMessage);
			return false;
		}
		
		//check for argument validity
		for (Iterator it = fieldEditors.keySet().iterator(); it.hasNext(); ) {
			String name = (String)it.next();
			FieldEditor editor = (FieldEditor)fieldEditors.get(name);
			if (editor instanceof IntegerFieldEditor) {
				Connector.Argument arg = (Connector.Argument)defaultArguments.get(name);
				String strVal = ((IntegerFieldEditor)editor).getStringValue();
				if (!arg.isValid(strVal)) {
					String message = arg.description() + invalidMessageSuffix;
					setErrorMessage(message);
					return false;
				}
			}
		}
		
		return true;
	}

	public String getName() {
		return tabName;
	}

	public Image getImage() {
		return UIImage.getImage("org.eclipse.debug.ui.IMG_LCL_DISCONNECT");
	}

	public String getId() {
		return "com.zalnoren.profiler.launcher.profilerJavaConnectTab"; //$NON-NLS-1$
	}

	/**
	 * Called by each argument editor on every change, because createArgumentEditors registers this
	 * tab as their listener.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		updateLaunchConfigurationDialog();
	}

	// Entry points for the selection listeners of this tab
	static void connectorSelected(RemoteConnectionTab tab) {
		tab.handleConnectorChanged();
	}

	static void allowTerminateChanged(RemoteConnectionTab tab) {
		tab.updateLaunchConfigurationDialog();
	}
}
