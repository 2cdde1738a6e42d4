package com.zalnoren.profiler.ui.preferences;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.table.TreeTableClipboard;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * General profiler settings preference page.
 */
public final class ProfilerPreferencePage extends PreferencePage implements
		SelectionListener, IWorkbenchPreferencePage {

	// This plugin preference store.
	private IPreferenceStore preferenceStore;

	// CPU method group.
	private Label timingFilterLabel;
	private Button timingButton;
	private Spinner timingFilterSpinner;
	private Label samplingIntervalLabel;
	private Button samplingButton;
	private Spinner samplingIntervalSpinner;
	private Button filterWaitButton;
	private Button useRealTimeButton;

	// Copy settings group.
	private Button addHeaderButton;
	private Combo delimiterCombo;

	// Limit settings group.
	private Spinner childCountSpinner;
	private Spinner filterHistorySpinner;

	// View settings group.
	private Button openSourceButton;
	private Button addProfilerActionButton;
	private Button showSystemThreadsButton;
	private Button showQualifiedNamesButton;
	private Button methodPrecisionButton;
	private Button linePrecisionButton;
	private Spinner autoRefreshSpinner;

	// Default action settings group.
	private Button showNButton;
	private Button showAllButton;
	private Button showSourceButton;
	private Button expandButton;

	// memory warning settings
	private Button alarmingMemoryButton;
	private Button criticalMemoryButton;
	private Button profilerHelperButton;

	// Control returned by getControl() when set.
	private Control helpControl;

	/**
	 * Creates this preference page contents.
	 */
	protected Control createContents(Composite parent) {
		// Set the preference store for the preference page.
		preferenceStore = ProfilerUIPlugin.getInstance().getPreferenceStore();

		// Create main composite.
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		main.setLayout(layout);
		main.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createCpuGroup(main);
		createCopyGroup(main);
		createLimitGroup(main);
		createViewGroup(main);
		createDefaultActionGroup(main);
		createWarningGroup(main);

		// Cleared before updateControls and the help registration so getControl() returns the page
		// control, not a control picked earlier by selectPreferenceKey.
		helpControl = null;
		// Runs every getter, which also registers each key's default in the store; performDefaults
		// depends on these defaults being in place.
		updateControls();

		// getControl() is overridden; it gives the page control here only because helpControl was
		// just reset to null.
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(getControl(), "com.zalnoren.mbs.mbprofiler.preference_page");

		return main;
	}

	/**
	 * Creates the content for the CPU preferences page group.
	 * 
	 * @param parent
	 *            the composite parent.
	 */
	private void createCpuGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(NLSMessages.profilerPreferencePageCpuMethod);

		timingButton = createButton(group, SWT.RADIO, NLSMessages.profilerPreferencePageCpuTiming);
		timingButton.addSelectionListener(this);

		timingFilterLabel = createLabel(group,
				NLSMessages.profilerPreferencePageCpuTimingFilter);
		// Range 0..1000; a stored value outside the range is clamped by the spinner, so a save
		// writes the clamped value back.
		timingFilterSpinner = createSpinner(group, 0, 1000, 0);

		samplingButton = createButton(group, SWT.RADIO, NLSMessages.profilerPreferencePageCpuSampling);
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		// Spans both rows so the interval row and the wait and real time checks line up to the
		// right of the sampling radio.
		gridData.verticalSpan = 2;
		samplingButton.setLayoutData(gridData);
		samplingButton.addSelectionListener(this);

		samplingIntervalLabel = createLabel(group,
				NLSMessages.profilerPreferencePageCpuSamplingInterval);
		// The minimum is 1, so a sampling interval of zero can never be saved from this page.
		samplingIntervalSpinner = createSpinner(group, 1, 1000, 1);

		filterWaitButton = createButton(group, SWT.CHECK,
				NLSMessages.profilerPreferencePageCpuFilterWait);
		GridData gridData2 = new GridData();
		// Spans the two columns to the right of the sampling radio, which takes up the first
		// column over two rows.
		gridData2.horizontalSpan = 2;
		filterWaitButton.setLayoutData(gridData2);

		useRealTimeButton = createButton(group, SWT.CHECK,
				NLSMessages.profilerPreferencePageCpuUseRealTime);
		useRealTimeButton.addSelectionListener(this);
	}

	/**
	 * Creates the content for the copy settings preferences page group.
	 * 
	 * @param parent
	 *            the composite parent.
	 */
	private void createCopyGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(NLSMessages.profilerPreferencePageCopySettings);

		addHeaderButton = createSpanButton(group, SWT.CHECK,
				NLSMessages.profilerPreferencePageCopyAddTableHeaders);

		createLabel(group, NLSMessages.profilerPreferencePageCopyColumnDelimiter);
		delimiterCombo = createCombo(group);

		// Lists the display names from column 0, while the text set below and the saved preference
		// use column 1.
		for (int i = 0; i < TreeTableClipboard.separators.length; i++) {
			delimiterCombo.add(TreeTableClipboard.separators[i][0]);
		}
		// updateControls overwrites this straight away with the stored delimiter.
		delimiterCombo.setText(TreeTableClipboard.separators[0][1]);
		delimiterCombo.addSelectionListener(this);
	}

	/**
	 * Creates the content for the limit settings preferences page group.
	 * 
	 * @param parent
	 *            the composite parent.
	 */
	private void createLimitGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(NLSMessages.profilerPreferencePageLimitSettings);

		createLabel(group, NLSMessages.profilerPreferencePageLimitChildrenCount);
		// The range is 1..1000 while the default is 100.
		childCountSpinner = createSpinner(group, 1, 1000, 1);

		createLabel(group, NLSMessages.profilerPreferencePageLimitFilterHistory);
		// The range is 1..100 while the default is 10.
		filterHistorySpinner = createSpinner(group, 1, 100, 1);
	}

	/**
	 * Creates the content for the view settings preferences page group.
	 * 
	 * @param parent
	 *            the composite parent.
	 */
	private void createViewGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(NLSMessages.profilerPreferencePageViewSettings);

		openSourceButton = createSpanButton(group, SWT.CHECK,
				NLSMessages.profilerPreferencePageViewOpenSource);
		addProfilerActionButton = createSpanButton(group, SWT.CHECK,
				NLSMessages.profilerPreferencePageViewAddProfilerAction);
		showSystemThreadsButton = createSpanButton(group, SWT.CHECK,
				NLSMessages.profilerPreferencePageViewShowSystemThreads);
		showQualifiedNamesButton = createSpanButton(group, SWT.CHECK,
				NLSMessages.profilerPreferencePageViewShowQualified);

		final Composite composite = createRow(group, 2);
		methodPrecisionButton = createButton(composite, SWT.RADIO,
				NLSMessages.profilerPreferencePageViewShowMethodPrecision);
		linePrecisionButton = createButton(composite, SWT.RADIO,
				NLSMessages.profilerPreferencePageViewShowLinePrecision);

		final Composite composite_1 = createRow(group, 2);
		createLabel(composite_1,
				NLSMessages.profilerPreferencePageViewAutoRefreshInterval);
		// The range is 1..10 seconds-like units; the default of 2 matches getAutoRefreshInterval.
		autoRefreshSpinner = createSpinner(composite_1, 1, 10, 2);
	}

	/**
	 * Creates the content for the default action settings preferences page
	 * group.
	 * 
	 * @param parent
	 *            the composite parent.
	 */
	private void createDefaultActionGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(NLSMessages.profilerPreferencePageDefaultActionSettings);

		createMoreActionRow(createRow(group, 3));
		createOtherActionRow(createRow(group, 3));
	}

	/**
	 * Creates the content for the warning settings preferences page group.
	 * 
	 * @param parent
	 *            the composite parent.
	 */
	private void createWarningGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(NLSMessages.profilerPreferencePageWarningSettings);

		alarmingMemoryButton = createButton(group, SWT.CHECK,
				NLSMessages.profilerPreferencePageWarningAlarmingMemory);
		criticalMemoryButton = createButton(group, SWT.CHECK,
				NLSMessages.profilerPreferencePageWarningCriticalMemory);
		profilerHelperButton = createButton(group, SWT.CHECK,
				NLSMessages.profilerPreferencePageWarningProfilerHelper);
	}

	/**
	 * Creates the 'more action settings' sub-row.
	 * 
	 * @param parent
	 *            the composite parent.
	 */
	private void createMoreActionRow(Composite parent) {
		createLabel(parent, NLSMessages.profilerPreferencePageDefaultMore);
		showNButton = createButton(parent, SWT.RADIO,
				NLSMessages.profilerPreferencePageDefaultMoreShowN);
		showAllButton = createButton(parent, SWT.RADIO,
				NLSMessages.profilerPreferencePageDefaultMoreShowAll);
	}

	/**
	 * Creates the 'other action settings' sub-row.
	 * 
	 * @param parent
	 *            the composite parent.
	 */
	private void createOtherActionRow(Composite parent) {
		createLabel(parent, NLSMessages.profilerPreferencePageDefaultOther);
		showSourceButton = createButton(parent, SWT.RADIO,
				NLSMessages.profilerPreferencePageDefaultOtherShowSource);
		expandButton = createButton(parent, SWT.RADIO,
				NLSMessages.profilerPreferencePageDefaultOtherExpand);
	}

	private static Composite createRow(Composite parent, int columns) {
		final Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		return composite;
	}

	private static Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);

		return label;
	}

	private static Button createButton(Composite parent, int style, String text) {
		Button button = new Button(parent, style);
		button.setText(text);

		return button;
	}

	/**
	 * A span of 2 fills a row in a two-column group; in a single-column group the span is wider
	 * than the grid.
	 */
	private static Button createSpanButton(Composite parent, int style, String text) {
		final Button button = createButton(parent, style, text);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		button.setLayoutData(gridData);

		return button;
	}

	private static Spinner createSpinner(Composite parent, int min, int max,
			int value) {
		// The literal 1 is ORed into the style bits as given.
		Spinner spinner = new Spinner(parent, SWT.BORDER | 1);
		spinner.setMinimum(min);
		spinner.setMaximum(max);
		spinner.setSelection(value);
		spinner.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		return spinner;
	}

	private static Combo createCombo(Composite parent) {
		return new Combo(parent, SWT.DROP_DOWN);
	}

	private void updateControls() {
		// True means timing. The two radios are always set as opposites, so exactly one of them is
		// selected.
		boolean timingMode = getCpuMode();
		timingButton.setSelection(timingMode);
		timingFilterSpinner.setSelection(getTimingFilter());
		samplingButton.setSelection(!timingMode);
		samplingIntervalSpinner.setSelection(getSamplingInterval());
		filterWaitButton.setSelection(getSamplingFilterWait());
		useRealTimeButton.setSelection(getCpuUseRealTime());

		addHeaderButton.setSelection(getCopyAddHeader());
		// The stored delimiter is shown in its escaped form, as performOk saves the combo text, and
		// the combo's drop-down entries are column 0 names, not column 1 values.
		delimiterCombo.setText(loadString(preferenceStore, "copy.column_delimiter",
				TreeTableClipboard.separators[0][1]));

		childCountSpinner.setSelection(getChildCountLimit());
		filterHistorySpinner.setSelection(getFilterHistoryLimit());

		openSourceButton.setSelection(getOpenSource());
		addProfilerActionButton.setSelection(getAddProfilerAction());
		showSystemThreadsButton.setSelection(getShowSystemThreads());
		showQualifiedNamesButton.setSelection(getShowQualifiedNames());
		boolean methodPrecision = getShowMethodPrecision();
		methodPrecisionButton.setSelection(methodPrecision);
		linePrecisionButton.setSelection(!methodPrecision);
		autoRefreshSpinner.setSelection(getAutoRefreshInterval());

		boolean showN = getShowMoreN();
		showNButton.setSelection(showN);
		showAllButton.setSelection(!showN);

		boolean showSource = getShowOtherSource();
		showSourceButton.setSelection(showSource);
		expandButton.setSelection(!showSource);

		alarmingMemoryButton.setSelection(getAlarmingMemory());
		criticalMemoryButton.setSelection(getCriticalMemory());
		profilerHelperButton.setSelection(getProfilerHelper());

		// Uses the controls as just set, so the enabled state matches the loaded values.
		updateEnabledState(timingButton.getSelection(),
				useRealTimeButton.getSelection());
	}

	// CPU settings getters

	/**
	 * The cpu profiling mode.
	 * 
	 * @return true for timing and false for sampling mode.
	 */
	public static boolean getCpuMode() {
		// Each getter reads the plugin store directly and is static, so it works without the page
		// having been created.
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"cpu.mode", true);
	}

	/**
	 * Any timing profile will measure real time instead of CPU time.
	 * 
	 * @return true to use real time and false to use CPU time
	 */
	public static boolean getCpuUseRealTime() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"cpu.use_real", false);
	}

	/**
	 * The timing filtering range.
	 * 
	 * @return the timing filter range
	 */
	public static int getTimingFilter() {
		return loadInt(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"cpu.timing_filter", 1);
	}

	/**
	 * The sampling period.
	 * 
	 * @return the sampling period
	 */
	public static int getSamplingInterval() {
		return loadInt(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"cpu.sampling_interval", 10);
	}

	/**
	 * Filter wait mode.
	 * 
	 * @return true if wait mode is enabled and false otherwise
	 */
	public static boolean getSamplingFilterWait() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"cpu.sampling_filter_wait", true);
	}

	// Copy settings getters

	/**
	 * Defines if the table headers will be added to the copied data or not.
	 * 
	 * @return true if the headers will be added and false otherwise
	 */
	public static boolean getCopyAddHeader() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"copy.add_header", true);
	}

	/**
	 * The delimiter to be used to separate columns per copied data row.
	 * 
	 * @return the columns delimiter
	 */
	public static String getCopyColumnDelimiter() {
		// The key "copy.column_delimiter" is saved in performOk straight from the combo text.
		return TreeTableClipboard.unescape(loadString(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"copy.column_delimiter",
				TreeTableClipboard.separators[0][1]));
	}

	// Limit settings getters

	/**
	 * The maximum child elements that can be displayed per parent element.
	 * 
	 * @return the maximum child elements
	 */
	public static int getChildCountLimit() {
		return loadInt(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"limit.child_count", 100);
	}

	/**
	 * The maximum entry count that can be stored in a table filter history.
	 * 
	 * @return the maximum filter history
	 */
	public static int getFilterHistoryLimit() {
		return loadInt(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"limit.filter_history", 10);
	}

	// View settings getters

	/**
	 * Whether the source code of a method is opened.
	 * 
	 * @return true to open the source code and false otherwise
	 */
	public static boolean getOpenSource() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"view.open_source", false);
	}

	/**
	 * Whether a Profiler action is added.
	 * 
	 * @return true to add the action and false otherwise
	 */
	public static boolean getAddProfilerAction() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"view.add_profiler_action", true);
	}

	/**
	 * Whether system threads are displayed.
	 * 
	 * @return true to display them and false otherwise
	 */
	public static boolean getShowSystemThreads() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"view.show_system_threads", false);
	}

	/**
	 * Display qualified names in the Profiler views.
	 * 
	 * @return true to display qualified names and false to display simple names
	 */
	public static boolean getShowQualifiedNames() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"view.show_qualified_names", true);
	}

	/**
	 * The cpu precision mode.
	 * 
	 * @return true for method precision and false for line precision
	 */
	public static boolean getShowMethodPrecision() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"view.show_method_precision", false);
	}

	/**
	 * The auto refresh interval.
	 * 
	 * @return the refresh interval
	 */
	public static int getAutoRefreshInterval() {
		return loadInt(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"view.auto_refresh_interval", 2);
	}

	// Default action settings getters

	/**
	 * Default action for the more element from a table.
	 * 
	 * @return true to show N elements and false to show all elements.
	 */
	public static boolean getShowMoreN() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"default_action.more.show_N", true);
	}

	/**
	 * Default action for the other element from a table.
	 * 
	 * @return true to open the source code and false to expand the element.
	 */
	public static boolean getShowOtherSource() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"default_action.other.show_source", false);
	}

	/**
	 * Alarming memory warning.
	 * 
	 * @return true to show alarming warning and false otherwise
	 */
	public static boolean getAlarmingMemory() {
		// The key spelling "alaraming" is also used in performOk and performDefaults, and all
		// three must match.
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"warning.alaraming_memory", false);
	}

	/**
	 * Critical memory warning.
	 * 
	 * @return true to show critical warning and false otherwise
	 */
	public static boolean getCriticalMemory() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"warning.critical_memory", false);
	}

	/**
	 * Profiler helper warning.
	 * 
	 * @return true to show helper warning and false otherwise
	 */
	public static boolean getProfilerHelper() {
		return loadBoolean(ProfilerUIPlugin.getInstance().getPreferenceStore(),
				"warning.profiler_helper", false);
	}

	/**
	 * Loads the preference store boolean for the name as a key.
	 */
	private static boolean loadBoolean(IPreferenceStore store, String name,
			boolean defaultValue) {
		// Re-registers the default only when it differs, so each getter also seeds the store
		// default that performDefaults later reads; the getter must run before a Restore Defaults
		// for that key shows the value given here.
		if (store.getDefaultBoolean(name) != defaultValue) {
			store.setDefault(name, defaultValue);
		}

		return store.getBoolean(name);
	}

	/**
	 * Loads the preference store integer for the name as a key.
	 */
	private static int loadInt(IPreferenceStore store, String name,
			int defaultValue) {
		// Same default seeding as loadBoolean: once getTimingFilter has run,
		// getDefaultInt("cpu.timing_filter") returns 1 rather than the store's built-in 0.
		if (store.getDefaultInt(name) != defaultValue) {
			store.setDefault(name, defaultValue);
		}

		return store.getInt(name);
	}

	/**
	 * Loads the preference store string for the name as a key.
	 */
	private static String loadString(IPreferenceStore store, String name,
			String defaultValue) {
		// The stored default is the raw separators[0][1] entry; only getCopyColumnDelimiter
		// unescapes it, so the default and the saved value stay in the escaped form that the combo
		// shows.
		if (!store.getDefaultString(name).equals(defaultValue)) {
			store.setDefault(name, defaultValue);
		}

		return store.getString(name);
	}

	/**
	 * Returns the selected control if set, otherwise the page control.
	 */
	public Control getControl() {
		// Lets a caller of selectPreferenceKey get a single control, such as the child count
		// spinner, instead of the whole page.
		return helpControl != null ? helpControl : super.getControl();
	}

	/**
	 * The preference key to show this preference page and select the
	 * corresponding control.
	 */
	public void selectPreferenceKey(String preferenceKey) {
		// Only "limit.child_count" maps to a control; any other key leaves helpControl unchanged,
		// and a null key throws a NullPointerException.
		if (preferenceKey
				.equals("limit.child_count")) {
			// This only has an effect after createContents has run, since childCountSpinner is
			// null until then.
			helpControl = childCountSpinner;
		}
	}

	/* (non-Javadoc) Initializes the page. */
	public void init(IWorkbench workbench) {
	}

	/* (non-Javadoc) Performs the ok operation. */
	public boolean performOk() {
		// Only one radio of each pair is saved; the matching "line", "all" and "expand" choices
		// are stored as false.
		preferenceStore.setValue("cpu.mode",
				timingButton.getSelection());
		preferenceStore.setValue(
				"cpu.timing_filter",
				timingFilterSpinner.getSelection());
		preferenceStore.setValue(
				"cpu.sampling_interval",
				samplingIntervalSpinner.getSelection());
		preferenceStore.setValue(
				"cpu.sampling_filter_wait",
				filterWaitButton.getSelection());
		preferenceStore.setValue("cpu.use_real",
				useRealTimeButton.getSelection());
		preferenceStore.setValue("copy.add_header",
				addHeaderButton.getSelection());
		// Saved as entered, in the escaped form; getCopyColumnDelimiter unescapes it when read.
		preferenceStore.setValue(
				"copy.column_delimiter",
				delimiterCombo.getText());
		preferenceStore.setValue(
				"limit.child_count",
				childCountSpinner.getSelection());
		preferenceStore.setValue(
				"limit.filter_history",
				filterHistorySpinner.getSelection());
		preferenceStore.setValue("view.open_source",
				openSourceButton.getSelection());
		preferenceStore.setValue("view.add_profiler_action",
				addProfilerActionButton.getSelection());
		preferenceStore
				.setValue("view.show_system_threads",
						showSystemThreadsButton.getSelection());
		preferenceStore
				.setValue(
						"view.show_qualified_names",
						showQualifiedNamesButton.getSelection());
		preferenceStore
				.setValue(
						"view.show_method_precision",
						methodPrecisionButton.getSelection());
		preferenceStore.setValue(
				"view.auto_refresh_interval",
				autoRefreshSpinner.getSelection());
		preferenceStore.setValue(
				"default_action.more.show_N",
				showNButton.getSelection());
		preferenceStore.setValue(
				"default_action.other.show_source",
				showSourceButton.getSelection());
		preferenceStore.setValue(
				"warning.alaraming_memory",
				alarmingMemoryButton.getSelection());
		preferenceStore.setValue("warning.critical_memory",
				criticalMemoryButton.getSelection());
		preferenceStore.setValue("warning.profiler_helper",
				profilerHelperButton.getSelection());

		return true;
	}

	/**
	 * Performs the default values operation.
	 */
	protected void performDefaults() {
		// Reads the defaults that the static getters registered; any key whose getter never ran
		// returns the store's built-in zero, false or empty value.
		boolean timingMode = preferenceStore
				.getDefaultBoolean("cpu.mode");

		timingButton.setSelection(timingMode);
		timingFilterSpinner
				.setSelection(preferenceStore
						.getDefaultInt("cpu.timing_filter"));
		samplingButton.setSelection(!timingMode);
		samplingIntervalSpinner
				.setSelection(preferenceStore
						.getDefaultInt("cpu.sampling_interval"));
		filterWaitButton
				.setSelection(preferenceStore
						.getDefaultBoolean("cpu.sampling_filter_wait"));
		useRealTimeButton
				.setSelection(preferenceStore
						.getDefaultBoolean("cpu.use_real"));

		addHeaderButton
				.setSelection(preferenceStore
						.getDefaultBoolean("copy.add_header"));
		delimiterCombo
				.setText(preferenceStore
						.getDefaultString("copy.column_delimiter"));

		childCountSpinner
				.setSelection(preferenceStore
						.getDefaultInt("limit.child_count"));
		filterHistorySpinner
				.setSelection(preferenceStore
						.getDefaultInt("limit.filter_history"));

		openSourceButton
				.setSelection(preferenceStore
						.getDefaultBoolean("view.open_source"));
		addProfilerActionButton
				.setSelection(preferenceStore
						.getDefaultBoolean("view.add_profiler_action"));
		showSystemThreadsButton
				.setSelection(preferenceStore
						.getDefaultBoolean("view.show_system_threads"));
		showQualifiedNamesButton
				.setSelection(preferenceStore
						.getDefaultBoolean("view.show_qualified_names"));

		boolean methodPrecision = preferenceStore
				.getDefaultBoolean("view.show_method_precision");
		methodPrecisionButton.setSelection(methodPrecision);
		linePrecisionButton.setSelection(!methodPrecision);

		autoRefreshSpinner
				.setSelection(preferenceStore
						.getDefaultInt("view.auto_refresh_interval"));
		boolean showN = preferenceStore
				.getDefaultBoolean("default_action.more.show_N");
		showNButton.setSelection(showN);
		showAllButton.setSelection(!showN);

		boolean showSource = preferenceStore
				.getDefaultBoolean("default_action.other.show_source");
		showSourceButton.setSelection(showSource);
		expandButton.setSelection(!showSource);

		alarmingMemoryButton
				.setSelection(preferenceStore
						.getDefaultBoolean("warning.alaraming_memory"));
		criticalMemoryButton
				.setSelection(preferenceStore
						.getDefaultBoolean("warning.critical_memory"));
		profilerHelperButton
				.setSelection(preferenceStore
						.getDefaultBoolean("warning.profiler_helper"));

		// Called with the restored values so the enabled state follows the defaults, not the state
		// before the reset.
		updateEnabledState(timingButton.getSelection(),
				useRealTimeButton.getSelection());
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent event) {
		Object source = event.getSource();
		// The radio that was clicked decides the mode, because the other radio's selection may not
		// have been updated yet when this event fires.
		if (source == timingButton || source == samplingButton) {
			updateEnabledState(source == timingButton,
					useRealTimeButton.getSelection());
		} else if (source == useRealTimeButton) {
			// In timing mode the wait filter stays disabled no matter what real time is set to, so
			// it is toggled only while sampling is selected.
			if (samplingButton.getSelection()) {
				filterWaitButton.setEnabled(!useRealTimeButton.getSelection());
			}
		} else if (source == delimiterCombo) {
			int index = delimiterCombo.getSelectionIndex();
			// Typing a custom delimiter gives index -1; the typed text is kept as it is.
			if (index >= 0) {
				// Column 0 is the display name put in the list and column 1 is the escaped value
				// that gets stored, so a chosen entry is replaced by its stored form.
				delimiterCombo.setText(TreeTableClipboard.separators[index][1]);
			}
		}
	}

	/**
	 * The wait filter only applies to sampling on CPU time; for example, sampling with real time
	 * on disables it.
	 */
	private void updateEnabledState(boolean timing, boolean realtime) {
		timingFilterLabel.setEnabled(timing);
		timingFilterSpinner.setEnabled(timing);
		samplingIntervalLabel.setEnabled(!timing);
		samplingIntervalSpinner.setEnabled(!timing);
		filterWaitButton.setEnabled(!timing && !realtime);
	}
}
