/*
 * Builds a preference page with one row of three radio buttons per profiler column, split into a
 * general group (class loaders, classes, packages) and a memory group (sizes, insts, diffs,
 * freeds), and keeps each row's choice as an int 0, 1 or 2 in the plugin's preference store.
 * createContents builds the rows, gives every row label one shared width, then loadValues selects
 * the buttons from stored values. performOk writes the selected indices back and performDefaults
 * shows the registered defaults. The public static getters and reset methods let other code read
 * or clear each column's mode without opening the page.
 */
package com.zalnoren.profiler.ui.preferences;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public final class ProfilerColumnsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Taken from the plugin in createContents; performOk and performDefaults use it, so they rely
     * on the contents having been created first.
     */
    private IPreferenceStore preferenceStore;

    /**
     * Each array holds one row's three radios in the order createColumnRow builds them (Show,
     * Hide, User), and a radio's position is the value stored under that row's key.
     */
    private Button[] showClassLoadersButtons;
    private Button[] showPackagesButtons;
    private Button[] showClassesButtons;
    private Button[] showSizesButtons;
    private Button[] showInstsButtons;
    private Button[] showDiffsButtons;
    private Button[] showFreedsButtons;

    /**
     * Widest preferred label width that createLabel has measured in the current createContents
     * pass.
     */
    private int labelWidth;
    /**
     * Every row label created in the current pass, so that createContents can give them all
     * labelWidth afterwards.
     */
    private List labels;

    protected Control createContents(Composite parent) {
        preferenceStore = ProfilerUIPlugin.getInstance().getPreferenceStore();

        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Both are reset before the groups are built, because createLabel adds to them.
        labelWidth = 0;
        labels = new ArrayList();
        createGeneralGroup(container);
        createMemoryGroup(container);

        // Each row is its own four-column composite, so labels only align across rows through one
        // shared width hint; e.g. labels measuring 70 and 110 pixels both get 110, and the radio
        // columns then line up in both groups.
        for (int i = 0; i < labels.size(); i++) {
            Label label = (Label) labels.get(i);
            GridData gridData = new GridData();
            gridData.widthHint = labelWidth;
            label.setLayoutData(gridData);
        }

        // Runs once the widgets exist; the getters it calls also register the default of 2 for
        // each key, which performDefaults later reads back.
        loadValues();

        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.zalnoren.mbs.mbprofiler.columns_preference_page");

        return container;
    }

    private void createGeneralGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText(NLSMessages.profilerColumnPreferencePageGeneralSettings);

        showClassLoadersButtons = createColumnRow(group, NLSMessages.profilerColumnPreferencePageGeneralClassLoaders);
        showClassesButtons = createColumnRow(group, NLSMessages.profilerColumnPreferencePageGeneralClasses);
        showPackagesButtons = createColumnRow(group, NLSMessages.profilerColumnPreferencePageGeneralPackages);
    }

    private void createMemoryGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText(NLSMessages.profilerColumnPreferencePageMemorySettings);

        showSizesButtons = createColumnRow(group, NLSMessages.profilerColumnPreferencePageMemorySize);
        showInstsButtons = createColumnRow(group, NLSMessages.profilerColumnPreferencePageMemoryInsts);
        showDiffsButtons = createColumnRow(group, NLSMessages.profilerColumnPreferencePageMemoryDiff);
        showFreedsButtons = createColumnRow(group, NLSMessages.profilerColumnPreferencePageMemoryFreed);
    }

    /**
     * Builds one labelled row and returns its radios; the position of each radio in the array is
     * the mode value stored for it.
     */
    private Button[] createColumnRow(Group parent, String name) {
        Composite row = createGridComposite(parent, 4);
        createLabel(row, name);

        Button[] buttons = new Button[3];
        buttons[0] = createRadioButton(row, SWT.RADIO, NLSMessages.profilerColumnPreferencePageColumnShow);
        buttons[1] = createRadioButton(row, SWT.RADIO, NLSMessages.profilerColumnPreferencePageColumnHide);
        buttons[2] = createRadioButton(row, SWT.RADIO, NLSMessages.profilerColumnPreferencePageColumnUser);

        return buttons;
    }

    /**
     * Zero margins and vertical spacing keep stacked rows tight inside their group.
     */
    private static Composite createGridComposite(Composite parent, int numColumns) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return composite;
    }

    /**
     * Measures the label's preferred size (-1 is SWT.DEFAULT in both directions), raises
     * labelWidth when the label is wider, and records it for the width pass in createContents.
     */
    private Label createLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        Point size = label.computeSize(-1, -1);
        if (labelWidth < size.x) {
            labelWidth = size.x;
        }
        labels.add(label);

        return label;
    }

    private static Button createRadioButton(Composite parent, int style, String text) {
        Button button = new Button(parent, style);
        button.setText(text);

        return button;
    }

    /**
     * Selects the radio whose position equals index and clears the others; a value outside 0 to 2,
     * such as 5, leaves all three unselected.
     */
    private static void selectButtonIndex(Button[] buttons, int index) {
        buttons[0].setSelection(index == 0);
        buttons[1].setSelection(index == 1);
        buttons[2].setSelection(index == 2);
    }

    private void loadValues() {
        selectButtonIndex(showClassLoadersButtons, getShowClassLoadersMode());
        selectButtonIndex(showPackagesButtons, getShowPackagesMode());
        selectButtonIndex(showClassesButtons, getShowClassesMode());
        selectButtonIndex(showSizesButtons, getShowSizesMode());
        selectButtonIndex(showInstsButtons, getShowInstsMode());
        selectButtonIndex(showDiffsButtons, getShowDiffsMode());
        selectButtonIndex(showFreedsButtons, getShowFreedsMode());
    }

    /**
     * Each getter reads one column's mode; when nothing is stored it returns 2, the third radio.
     */
    public static int getShowClassLoadersMode() {
        return readColumnMode("column.show_classloaders");
    }

    public static int getShowClassesMode() {
        return readColumnMode("column.show_classes");
    }

    public static int getShowPackagesMode() {
        return readColumnMode("column.show_packages");
    }

    public static int getShowSizesMode() {
        return readColumnMode("column.show_sizes");
    }

    public static int getShowInstsMode() {
        return readColumnMode("column.show_insts");
    }

    public static int getShowDiffsMode() {
        return readColumnMode("column.show_diffs");
    }

    public static int getShowFreedsMode() {
        return readColumnMode("column.show_freeds");
    }

    /**
     * Each reset clears the stored value for one key, so the matching getter falls back to the
     * default again.
     */
    public static void resetShowClassLoaders() {
        ProfilerUIPlugin.getInstance().getPreferenceStore().setToDefault("column.show_classloaders");
    }

    public static void resetShowClasses() {
        ProfilerUIPlugin.getInstance().getPreferenceStore().setToDefault("column.show_classes");
    }

    public static void resetShowPackages() {
        ProfilerUIPlugin.getInstance().getPreferenceStore().setToDefault("column.show_packages");
    }

    public static void resetShowSizes() {
        ProfilerUIPlugin.getInstance().getPreferenceStore().setToDefault("column.show_sizes");
    }

    public static void resetShowInsts() {
        ProfilerUIPlugin.getInstance().getPreferenceStore().setToDefault("column.show_insts");
    }

    public static void resetShowDiffs() {
        ProfilerUIPlugin.getInstance().getPreferenceStore().setToDefault("column.show_diffs");
    }

    public static void resetShowFreeds() {
        ProfilerUIPlugin.getInstance().getPreferenceStore().setToDefault("column.show_freeds");
    }

    /**
     * Shared by all seven getters, with 2 as the fallback for every column key.
     */
    private static int readColumnMode(String key) {
        IPreferenceStore store = ProfilerUIPlugin.getInstance().getPreferenceStore();
        return getIntPreferenceOrDefault(store, key, 2);
    }

    /**
     * Registers defaultVal as the key's default whenever the store holds a different one, then
     * reads the key, so an absent value yields defaultVal; e.g. a store with nothing set for a
     * column key returns 2.
     */
    private static int getIntPreferenceOrDefault(IPreferenceStore store, String key, int defaultVal) {
        if (store.getDefaultInt(key) != defaultVal) {
            store.setDefault(key, defaultVal);
        }

        return store.getInt(key);
    }

    public void init(IWorkbench workbench) {
    }

    /**
     * Stores each row's selected index under the same keys the getters read, and always accepts by
     * returning true.
     */
    public boolean performOk() {
        preferenceStore.setValue("column.show_classloaders", getSelectedButtonIndex(showClassLoadersButtons));
        preferenceStore.setValue("column.show_packages", getSelectedButtonIndex(showPackagesButtons));
        preferenceStore.setValue("column.show_classes", getSelectedButtonIndex(showClassesButtons));
        preferenceStore.setValue("column.show_sizes", getSelectedButtonIndex(showSizesButtons));
        preferenceStore.setValue("column.show_insts", getSelectedButtonIndex(showInstsButtons));
        preferenceStore.setValue("column.show_diffs", getSelectedButtonIndex(showDiffsButtons));
        preferenceStore.setValue("column.show_freeds", getSelectedButtonIndex(showFreedsButtons));

        return true;
    }

    /**
     * Only moves the radios, and nothing is stored until performOk; the defaults read here are the
     * ones readColumnMode registered while loadValues ran.
     */
    protected void performDefaults() {
        selectButtonIndex(showClassLoadersButtons, preferenceStore.getDefaultInt("column.show_classloaders"));
        selectButtonIndex(showPackagesButtons, preferenceStore.getDefaultInt("column.show_packages"));
        selectButtonIndex(showClassesButtons, preferenceStore.getDefaultInt("column.show_classes"));
        selectButtonIndex(showSizesButtons, preferenceStore.getDefaultInt("column.show_sizes"));
        selectButtonIndex(showInstsButtons, preferenceStore.getDefaultInt("column.show_insts"));
        selectButtonIndex(showDiffsButtons, preferenceStore.getDefaultInt("column.show_diffs"));
        selectButtonIndex(showFreedsButtons, preferenceStore.getDefaultInt("column.show_freeds"));
    }

    /**
     * Checks the first two radios in order and otherwise answers 2, so a row with no radio
     * selected is stored as 2.
     */
    private static int getSelectedButtonIndex(Button[] buttons) {
        if (buttons[0].getSelection()) {
            return 0;
        }
        if (buttons[1].getSelection()) {
            return 1;
        }

        return 2;
    }
}
