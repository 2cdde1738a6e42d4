package com.zalnoren.profiler.launcher.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.launcher.ProfilerLaunchHelper;
import com.zalnoren.profiler.launcher.ProfilerLaunchTab;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.PlatformUI;

/**
 * A launch configuration tab for setting up the profiler options.
 */
public final class ProfilerOptions
  extends AbstractLaunchConfigurationTab implements SelectionListener {

    // ui buttons
    private Button memoryButton;
    private Button cpuButton;
	private Button vmButton;
	private Button threadsButton;
	private Spinner stackDepthSpinner;
	private Button keepTempsButton;
    private Button jvmpiButton;
    private Button jvmtiButton;
    private Button defaultInterfaceButton;
    
    /* the interface selection section is shown only when the dialog
     * contains no profiler launch tab
     */
    private boolean interfaceSelectable = true;

    public ProfilerOptions() {
        super();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(
     * 	 org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
      // hide the interface selection when the dialog already has a
      // profiler launch tab
      ILaunchConfigurationTab[] tabs =
        getLaunchConfigurationDialog() == null ?
          null : getLaunchConfigurationDialog().getTabs();
      if (tabs != null) {
        for (int i = 0; i < tabs.length; i++) {
          if (tabs[i] instanceof ProfilerLaunchTab) {
            // This flag is decided before any widget is built. Every later use of the radio
            // buttons (initializeFrom, performApply, isValid, enableAllControls) is guarded by it,
            // because when it is false those three fields stay null.
            interfaceSelectable = false;
            break;
          }
        }
      }

      Composite comp = new Composite(parent, SWT.NONE);
      GridLayout topLayout = new GridLayout(1, false);
      comp.setLayout(topLayout);
      // setControl must come first, because the help context is attached to getControl().
      setControl(comp);
      PlatformUI.getWorkbench().getHelpSystem().setHelp(
        getControl(), "com.zalnoren.mbs.mbprofiler.profiler_options"); //$NON-NLS-1$
      Dialog.applyDialogFont(comp);

      // create ui profiler settings:
      Group group = new Group(comp, SWT.NONE);
      // Two columns. Wide check buttons span both, and the stack-depth label and spinner share one
      // row.
      group.setLayout(new GridLayout(2, false));
      group.setText(NLSMessages.profilerOptionsProfGroup);
      group.setFont(comp.getFont());
      group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // options:
      memoryButton =
        createButton(
          group, SWT.CHECK, NLSMessages.profilerOptionsChkEnableMemory, true);
      cpuButton =
        createButton(
          group, SWT.CHECK, NLSMessages.profilerOptionsChkEnableCpu, true);
      vmButton =
        createButton(
          group, SWT.CHECK, NLSMessages.profilerOptionsLabelEnableVm, true);
      threadsButton =
        createButton(
          group, SWT.CHECK, NLSMessages.profilerOptionsLabelEnableThread, true);

      // stack depth profiler option:
      Label label = new Label(group, SWT.NONE);
      label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
      label.setText(NLSMessages.profilerOptionsLabelStackDepth);
      stackDepthSpinner = new Spinner(group, SWT.BORDER);
      GridData gridData = new GridData();
      stackDepthSpinner.setLayoutData(gridData);
      // Allowed range is 0 to 256. The spinner clamps an out-of-range stored depth, and
      // performApply then writes back the clamped value.
      stackDepthSpinner.setMinimum(0);
      stackDepthSpinner.setMaximum(256);
      stackDepthSpinner.setIncrement(1);
      stackDepthSpinner.setPageIncrement(10);
      stackDepthSpinner.addSelectionListener(this);

      // keep temporary profiling data:
      keepTempsButton =
        createButton(
          group, SWT.CHECK, NLSMessages.profilerOptionsLabelKeepTemps, true);

      // selecting interface program:
      Composite container = new Composite(group, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      layout.marginTop = 10;
      // Four columns. The JVMPI button is wide and takes two, so all three radio buttons fit on
      // one row.
      layout.numColumns = 4;
      container.setLayout(layout);
      // create buttons
      if (interfaceSelectable) {
        // This initial selection is replaced by initializeFrom.
        jvmpiButton = createButton(
          container, SWT.RADIO, NLSMessages.profilerOptionsLabelUseJvmpi, true);
        jvmtiButton =
          createButton(
            container, SWT.RADIO, NLSMessages.profilerOptionsLabelUseJvmti, false);
        defaultInterfaceButton =
          createButton(
            container, SWT.RADIO, NLSMessages.profilerOptionsLabelUseDefault, false);
      }
    }

    /**
     * Creates a widget button with a specific style and appropriate parameters.
     */
    private Button createButton(
      Composite parent, int style, String text, boolean wide) {

      Button button = new Button(parent, style);
      // A wide button spans two columns of its parent's grid.
      if (wide) {
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        button.setLayoutData(gridData);
      }
      button.setText(text);
      // Every button reports to widgetSelected, which marks the tab dirty.
      button.addSelectionListener(this);
      return button;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getId()
     */
    public String getId() {
      return "com.zalnoren.profiler.launcher.profilerOptionsTab"; //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
     */
    public String getName() {
      return NLSMessages.profilerOptionsTabTitle;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getImage()
     */
    public Image getImage() {
      return UIImage.getImage("icons/profiler.gif");
    }

    /**
     * Reloads the working copy each time the tab is shown, which replaces any unapplied edits in
     * this tab.
     */
    public void activated(ILaunchConfigurationWorkingCopy workingCopy) {
      this.initializeFrom(workingCopy);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(org.eclipse.
     *   debug.core.ILaunchConfiguration)
     */
    public void initializeFrom(ILaunchConfiguration configuration) {
      // Clears messages from an earlier configuration before reading.
      setErrorMessage(null);
      setMessage(null);

      try {
        // detect options state for profiler:
        boolean enableMemory = configuration.getAttribute(
          "com.zalnoren.profiler.launcher.ENABLE_MEMORY", //$NON-NLS-1$
          true);
        // These fallback values match setDefaults: memory on, CPU off, VM on, threads on, stack
        // depth 30, keep temps off. Change both places together.
        boolean enableCPU = configuration.getAttribute(
          "com.zalnoren.profiler.launcher.ENABLE_CPU", //$NON-NLS-1$
          false);
        boolean enableVM = configuration.getAttribute(
          "com.zalnoren.profiler.launcher.ENABLE_VM", //$NON-NLS-1$
          true);
        boolean enableThreads = configuration.getAttribute(
          "com.zalnoren.profiler.launcher.ENABLE_THREADS", //$NON-NLS-1$
          true);
        int stackDepth = configuration.getAttribute(
          "com.zalnoren.profiler.launcher.STACK_DEPTH", //$NON-NLS-1$
          30);
        boolean keepTemps = configuration.getAttribute(
          "com.zalnoren.profiler.launcher.KEEP_TEMPS", //$NON-NLS-1$
          false);

        // display options:
        memoryButton.setSelection(enableMemory);
        cpuButton.setSelection(enableCPU);
        vmButton.setSelection(enableVM);
        threadsButton.setSelection(enableThreads);
        stackDepthSpinner.setSelection(stackDepth);
        keepTempsButton.setSelection(keepTemps);

        if (interfaceSelectable) {
          // detect if profiling with remote mbs:
          boolean remoteMbs =
            ProfilerLaunchHelper.isRemoteMbsTransport(configuration, false);
          // show "default" interface option for local mbs only:
          defaultInterfaceButton.setVisible(!remoteMbs);

          // read the interface attribute, ignoring read errors:
          String profIntf = null;
          // Only read errors on this one attribute are swallowed. A failure in any other
          // getAttribute call jumps to the outer catch, which leaves the widgets partly updated
          // and the dirty state unchanged.
          try {
            profIntf = configuration.getAttribute(
              "com.zalnoren.profiler.launcher.PROF_INTF", //$NON-NLS-1$
              (String)null);
          } catch (CoreException exc) {
            /* ignored: handled as if no interface is set */
          }

          // A missing interface attribute means "default". performApply writes null when "default"
          // is selected, so the choice survives a save and reload. With a remote transport, JVMPI
          // is chosen here instead, so the hidden "default" button is never left selected.
          if (profIntf == null) {
            // detect if selected interface should be 'jvmpi' or 'default':
            jvmpiButton.setSelection(remoteMbs);
            jvmtiButton.setSelection(false);
            defaultInterfaceButton.setSelection(!remoteMbs);
          } else {
            // an interface is set: select the matching button
            boolean jvmti =
              ProfilerLaunchHelper.isJvmtiInterface(configuration, null);
            jvmpiButton.setSelection(!jvmti);
            jvmtiButton.setSelection(jvmti);
            defaultInterfaceButton.setSelection(false);
          }
        }

        // enable all previously disabled controls
        enableAllControls();

        // display enabled modules warnings:
        if (memoryButton.getSelection() && cpuButton.getSelection()) {
          setMessage(NLSMessages.profilerOptionsErrBothModules);
        }
        
        // The widgets now match the configuration. Setting a selection from code fires no
        // selection event, so the tab is not marked dirty again.
        setDirty(false);
      } catch (CoreException exc) {
        setErrorMessage(exc.getMessage());
      }

      // This runs even after a read error, so the dialog shows the error message.
      updateLaunchConfigurationDialog();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(org.eclipse.
     *   debug.core.ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
      // The configuration is written only after the user changed a widget. An untouched
      // configuration keeps its missing attributes, which initializeFrom then fills with its
      // defaults.
      if (isDirty()) {
	if (configuration == null) {
	  String excmsg = NLSMessages.profilerOptionsErrWorkingCopy;
	  ProfilerUtils.error(
	    "ProfilerOptions.performApply", //$NON-NLS-1$
	    excmsg, null);
	} else {
	  // write the profiling options:
	  configuration.setAttribute(
	    "com.zalnoren.profiler.launcher.ENABLE_MEMORY", //$NON-NLS-1$
	    memoryButton.getSelection());
	  configuration.setAttribute(
	    "com.zalnoren.profiler.launcher.ENABLE_CPU", //$NON-NLS-1$
	    cpuButton.getSelection());
	  configuration.setAttribute(
	    "com.zalnoren.profiler.launcher.ENABLE_VM", //$NON-NLS-1$
	    vmButton.getSelection());
	  configuration.setAttribute(
	    "com.zalnoren.profiler.launcher.ENABLE_THREADS", //$NON-NLS-1$
	    threadsButton.getSelection());
	  configuration.setAttribute(
	    "com.zalnoren.profiler.launcher.STACK_DEPTH", //$NON-NLS-1$
	    stackDepthSpinner.getSelection());
	  configuration.setAttribute(
	    "com.zalnoren.profiler.launcher.KEEP_TEMPS", //$NON-NLS-1$
	    keepTempsButton.getSelection());

	  if (interfaceSelectable) {
	    // update profiling interface:
	    if (defaultInterfaceButton.getSelection()) {
	      // Setting null removes the attribute, which initializeFrom reads back as "default".
	      configuration.setAttribute(
		"com.zalnoren.profiler.launcher.PROF_INTF", (String)null); //$NON-NLS-1$
	    } else {
	      configuration.setAttribute(
		"com.zalnoren.profiler.launcher.PROF_INTF", //$NON-NLS-1$
		jvmpiButton.getSelection() ?
		  "JVMPI" : //$NON-NLS-1$
		    "JVMTI"); //$NON-NLS-1$
	    }
	  }
	}
      }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(org.eclipse.debug
     *   .core.ILaunchConfigurationWorkingCopy)
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
      // The port is written only here. The tab has no widget for it.
      configuration.setAttribute("com.zalnoren.profiler.launcher.PROF_PORT", 5115); //$NON-NLS-1$
      configuration.setAttribute(
        "com.zalnoren.profiler.launcher.ENABLE_MEMORY", //$NON-NLS-1$
        true);
      configuration.setAttribute(
        "com.zalnoren.profiler.launcher.ENABLE_CPU", //$NON-NLS-1$
        false);
      configuration.setAttribute(
        "com.zalnoren.profiler.launcher.ENABLE_VM", //$NON-NLS-1$
        true);
      configuration.setAttribute(
        "com.zalnoren.profiler.launcher.ENABLE_THREADS", //$NON-NLS-1$
        true);
      configuration.setAttribute(
        "com.zalnoren.profiler.launcher.STACK_DEPTH", //$NON-NLS-1$
        30);
      configuration.setAttribute(
        "com.zalnoren.profiler.launcher.KEEP_TEMPS", //$NON-NLS-1$
        false);
    }

    /**
     * Updates the dialog only when the tab is attached to one.
     */
    protected void updateLaunchConfigurationDialog() {
      // The tab can be used while it is not attached to a dialog, and then there is nothing to
      // update.
      if (getLaunchConfigurationDialog() != null) {
        super.updateLaunchConfigurationDialog();
      }
    }

    /**
     * Checks that profiling with the configuration is supported and reports
     * an error for the selected interface otherwise.
     */
    public boolean isValid(ILaunchConfiguration configuration) {
      // Returns true without touching the error message.
      if (!interfaceSelectable) {
        // there is no controls used by 'isValid' method
        // when interface selection subpart is excluded from ui
        return true;
      }

      boolean valid =
        ProfilerLaunchHelper.isProfilingSupported(configuration);
      if (valid) {
        setErrorMessage(null);
      } else if (jvmtiButton.getSelection()) {
        setErrorMessage(NLSMessages.profilerOptionsErrJvmtiSupport);
      } else {
        setErrorMessage(NLSMessages.profilerOptionsErrJvmpiSupport);
      }

      return valid;
    }

    // listeners:
    public void widgetDefaultSelected(SelectionEvent e) {
      // NOP method: implemented for API purpose only
    }

    public void widgetSelected(SelectionEvent e) {
      /* any change marks the tab dirty and updates the dialog; the
       * memory and cpu buttons also update the warning message
       */
      if (e.widget == memoryButton || e.widget == cpuButton) {
        // The same rule as in initializeFrom: enabling both modules is only a warning and never
        // blocks the launch.
        if (memoryButton.getSelection() && cpuButton.getSelection()) {
          setMessage(NLSMessages.profilerOptionsErrBothModules);
        } else {
        	setMessage(null);
        }
      }
      // Every widget change lands here, including the spinner and radio buttons that are being
      // deselected.
      setDirty(true);
      updateLaunchConfigurationDialog();
    }

    /**
     * Enables all controls on the ui
     */
    private void enableAllControls() {
      memoryButton.setEnabled(true);
      cpuButton.setEnabled(true);
      vmButton.setEnabled(true);
      threadsButton.setEnabled(true);
      stackDepthSpinner.setEnabled(true);
      keepTempsButton.setEnabled(true);
      if (interfaceSelectable) {
          jvmpiButton.setEnabled(true);
          jvmtiButton.setEnabled(true);
          defaultInterfaceButton.setEnabled(true);
      }
    }
}
