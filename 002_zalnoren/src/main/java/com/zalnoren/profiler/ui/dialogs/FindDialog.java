/*
 * Implements a modeless find window over a profiler tree-table view, together with the static
 * search machinery behind it. Static fields hold the open dialog, the last search text, the
 * match-case and whole-word options, the view listener and the running TreeFinder thread, so a
 * search can also start while no dialog is open. performFind pushes the typed text into the
 * history and calls find, which calls search. search cancels any running thread, disables the
 * dialog controls and starts a new TreeFinder whose end event goes to a SearchEventListener.
 * History and options are read from the plugin preference store when the dialog area is built, and
 * written back on close.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.treetable.TreeTableView;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * Find dialog.
 */
public final class FindDialog extends TrayDialog implements KeyListener, ModifyListener {    
    /**
     * The one dialog currently open, set by the constructor and cleared in close; the static
     * search code checks it for null to tell whether there are controls to disable and re-enable.
     */
    private static FindDialog instance;
    
    /**
     * Text of the latest search, shared by the dialog and the static search methods; it is reset
     * to the newest history entry when the history loads, and taken from the combo on find and on
     * close.
     */
    private static String lastSearchText = "";  //$NON-NLS-1$
    
    /**
     * Search options carried between dialog openings; they are loaded from preferences with the
     * history and copied from the check boxes on each find.
     */
    private static boolean matchCase;
    private static boolean wholeWord;
    
    private final Shell shell;
    
    private TreeTableView treeView;
    
    private CCombo searchCombo;
    private Button matchCaseButton;
    private Button wholeWordButton;
    private Button findButton;
    
    /**
     * View listener tied to the searched view; it is created with the dialog, or with no dialog
     * when search runs while none is open, and releaseResources unregisters it only once no dialog
     * instance remains.
     */
    static ViewPartListener highlighter;
    
    /**
     * The running search, or null; there is at most one because search cancels the previous thread
     * before starting another.
     */
    static TreeFinder searchThread;
    
    /**
     * Initializes a new find dialog.
     * @param parent parent shell
     * @param treeView associated tree view
     */
    public FindDialog(final Shell parent, final TreeTableView treeView) {
        super(parent);
        // Replacing the style with no modal flag leaves the window modeless, so the tree stays
        // usable while the dialog is open.
        setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE);
        this.shell = parent;
        this.treeView = treeView;
        
        // The new highlighter replaces the static one and is bound to this dialog.
        highlighter = new ViewPartListener(treeView, this);
        
        // Registering the instance lets the static search path and getInstance reach these
        // controls.
        instance = this;
    }    
    
    /**
     * Gets singleton instance of this class.
     * @return the singleton instance
     */
    public static FindDialog getInstance() {
        return instance;
    }
    
    /**
     * Gets the last search text.
     * @return search text
     */
    public static String getLastSearchText() {
        return lastSearchText;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    protected Control createContents(final Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.profiler.find_dialog"); //$NON-NLS-1$
        
        final Control control = super.createContents(parent);
        getShell().setText(NLSMessages.findDialogTitle);
        // This runs after super.createContents has built the area and the buttons, because
        // updateButtons reads them; if a search from an earlier opening is still running, the
        // controls start disabled.
        updateButtons(searchThread == null);
        return control;
    }    
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.TrayDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(final Composite parent) {
        final Composite composite = (Composite) super.createDialogArea(parent);
        // Two columns: the label and the combo share the first row, and the options group spans
        // both columns below them.
        composite.setLayout(new GridLayout(2, false));
        
        final Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData());
        label.setText(NLSMessages.findDialogLabelFind);

        searchCombo = new CCombo(composite, SWT.BORDER);
        final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        searchCombo.setLayoutData(gridData);
        // The history must load before setText, because loadSearchHistory resets lastSearchText to
        // the newest entry and sets the static options that the check boxes read next.
        searchCombo.setItems(loadSearchHistory());
        searchCombo.setText(lastSearchText);
        // Edits keep the Find button in step with the text, and key releases handle deleting
        // history entries.
        searchCombo.addModifyListener(this);
        searchCombo.addKeyListener(this);
        
        final Group group = new Group(composite, SWT.NONE);
        group.setLayout(new GridLayout());
        final GridData optionsLayoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        optionsLayoutData.horizontalSpan = 2;
        group.setLayoutData(optionsLayoutData);
        group.setText(NLSMessages.findDialogGroupOptions);
        
        matchCaseButton = createCheckButton(group, NLSMessages.findDialogCheckMatchCase);
        matchCaseButton.setSelection(matchCase);
        wholeWordButton = createCheckButton(group, NLSMessages.findDialogCheckWholeWord);
        wholeWordButton.setSelection(wholeWord);
        
        return composite;
    }
    
    private static Button createCheckButton(final Group parent, final String text) {
        final Button resultButton = new Button(parent, SWT.CHECK);
        resultButton.setText(text);        
        resultButton.setLayoutData(new GridData());
        return resultButton;
    }
    
    private static IPreferenceStore getPreferenceStore() {
        return ProfilerUIPlugin.getInstance().getPreferenceStore();
    }    
    
    /**
     * Registers defaultValue as the store default whenever it differs, so getInt falls back to it
     * when nothing was saved under the name; for example, a missing find.count reads as 0.
     */
    private static int loadIntPreference(final IPreferenceStore preferenceStore, 
            final String name, final int defaultValue) {
        if (preferenceStore.getDefaultInt(name) != defaultValue) {
            preferenceStore.setDefault(name, defaultValue);
        }
        return preferenceStore.getInt(name);
    }
    
    /**
     * Same register-default-then-read pattern as loadIntPreference, for booleans.
     */
    private static boolean loadBooleanPreference(final IPreferenceStore preferenceStore, 
            final String name, final boolean defaultValue) {
        if (preferenceStore.getDefaultBoolean(name) != defaultValue) {
            preferenceStore.setDefault(name, defaultValue);
        }
        return preferenceStore.getBoolean(name);
    }
    
    /**
     * Reads the options and a numbered history: find.count gives the size, and the entries sit
     * under find.item0 up to find.item(count-1), newest first. With count 3 it reads find.item0,
     * find.item1 and find.item2, and lastSearchText becomes the find.item0 value; with count 0 the
     * array is empty and lastSearchText keeps its current value.
     */
    private static String[] loadSearchHistory() {
        final IPreferenceStore preferenceStore = getPreferenceStore();        
        matchCase = loadBooleanPreference(preferenceStore, "find.match_case", false); //$NON-NLS-1$
        wholeWord = loadBooleanPreference(preferenceStore, "find.whole_word", false); //$NON-NLS-1$
        
        final int count = loadIntPreference(preferenceStore, "find.count", 0); //$NON-NLS-1$
        final String[] result = new String[count];
        
        for (int i = 0; i < count; i++) {
            result[i] = preferenceStore.getString(new StringBuffer("find.item") //$NON-NLS-1$
                    .append(i).toString());
        }
        
        if (count != 0) {
            lastSearchText = result[0];
        }           
        
        return result;
    }
    
    /**
     * Writes the options and the combo items in the layout that loadSearchHistory reads. Keys
     * above the new count are left in place, but loading never reads past find.count, so they are
     * ignored.
     */
    private void saveSearchHistory() {
        final IPreferenceStore preferenceStore = getPreferenceStore();
        
        preferenceStore.setValue("find.match_case", matchCaseButton.getSelection()); //$NON-NLS-1$
        preferenceStore.setValue("find.whole_word", wholeWordButton.getSelection()); //$NON-NLS-1$        
        
        final String[] items = searchCombo.getItems();
        preferenceStore.setValue("find.count", items.length); //$NON-NLS-1$
        
        for (int i = 0; i < items.length; i++) {
            preferenceStore.setValue(new StringBuffer("find.item").append(i).toString(), //$NON-NLS-1$
                    items[i]);
        }
    }
    
    /**
     * Copies the text and options into the static fields that search reads, moves the text to the
     * top of the history, then searches the associated view.
     */
    void performFind() {
        lastSearchText = searchCombo.getText();
        matchCase = matchCaseButton.getSelection();
        wholeWord = wholeWordButton.getSelection();
        
        // Empty text leaves the history untouched; find still runs, and search returns at once and
        // re-enables the controls.
        if (lastSearchText.length() > 0) {
            // Removing an existing copy first means a repeated search moves to the top instead of
            // appearing twice.
            final int searchIndex = searchCombo.indexOf(lastSearchText);
            if (searchIndex != -1) {
                searchCombo.remove(searchIndex);
            }
            
            final int findHistorySize = ProfilerPreferencePage.getFindHistorySize();
            final int itemCount = searchCombo.getItemCount();
            
            // Trims from the end to leave room for one new entry, and removing backwards keeps the
            // remaining indices valid. With a limit of 5 and 7 items it removes indices 6, 5 and
            // 4, leaving 4 items, and the insert below brings the count back to 5.
            if (itemCount >= findHistorySize) {
                for (int i = itemCount - 1; i >= findHistorySize - 1; i--) {
                    searchCombo.remove(i);
                }
            }
            
            // Index 0 holds the newest entry, which is the order loadSearchHistory expects.
            searchCombo.add(lastSearchText, 0);            
        }
        
        find(treeView);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(final Composite parent) {
        // The button bar places one button per column, and the local createButton adds no column,
        // so each button adds one here. No OK or Cancel button appears, because the superclass
        // method is not called.
        final GridLayout layout = (GridLayout) parent.getLayout();
        layout.numColumns++;
        findButton = createButton(parent, NLSMessages.findDialogBtnFind);
        findButton.addSelectionListener(new FindButtonListener(this));
        
        layout.numColumns++;
        final Button closeButton = createButton(parent, IDialogConstants.CLOSE_LABEL);
        closeButton.addSelectionListener(new CloseButtonListener(this));
        
        // Find starts disabled when there is no remembered text; modifyText enables it once the
        // user types.
        findButton.setEnabled(lastSearchText.length() != 0);
        
        final Shell parentShell = parent.getShell();
        if (parentShell != null) {
            // Making Find the default button means Enter in the combo starts a search.
            parentShell.setDefaultButton(findButton);
        }
    }
    
    /**
     * The fixed width hint of 72 gives Find and Close the same width, aligned to the end of their
     * cells.
     */
    private static Button createButton(final Composite parent, final String text) {
        final Button resultButton = new Button(parent, SWT.PUSH);
        final GridData gridData = new GridData(SWT.END, SWT.FILL, false, false);
        gridData.widthHint = 72;
        resultButton.setLayoutData(gridData);
        resultButton.setText(text);
        return resultButton;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#close()
     */
    public boolean close() {
        // Captures the current text so that a later search started without the dialog still uses
        // it.
        lastSearchText = searchCombo.getText();
        saveSearchHistory();
        
        // instance has to be null before releaseResources runs, because its highlighter cleanup
        // only happens when no dialog remains.
        instance = null;
        releaseResources();
        
        return super.close();
    }
    
    /**
     * Sets associated tree view.
     * @param treeView the new tree view to associate
     */
    public void setTreeView(final TreeTableView treeView) {
        // Moves the highlighter to the new view so that it follows the view the dialog now
        // searches.
        this.treeView = treeView;
        
        if (highlighter != null) {
            ViewPartListener.reattachFor(highlighter, treeView);
        }
    }
    
    /**
     * Gets the associated tree view.
     * @return associated tree view
     */
    public TreeTableView getTreeView() {
        return treeView;
    }
    
    /**
     * Searches the given view for the last search text, starting at the current selection.
     * @param view the view to search in
     */
    public static void find(TreeTableView view) {
        search(view, false);
    }
    
    /**
     * Searches the given view for the last search text.
     * @param view the view to search in
     * @param searchAgain whether to start from the first item instead of the selection
     */
    public static void search(TreeTableView view, boolean searchAgain) {
        // Only one search runs at a time, so any running thread is cancelled before anything else
        // happens.
        stopSearchThread();
        
        // With no dialog open, the old listener is dropped and a fresh one without a dialog is
        // attached to this view; with a dialog open, its controls are disabled until the search
        // ends.
        if (instance == null) {
            if (highlighter != null) {
                ViewPartListener.unregisterFor(highlighter);
                highlighter = null;
            }
            highlighter = new ViewPartListener(view, null);
        } else {
            instance.updateButtons(false);
        }
        
        final Tree scanTree = view.getTree();
        
        // Nothing to search. No end event will come in that case, so the controls are re-enabled
        // here.
        if (lastSearchText.length() == 0 || scanTree.getItemCount() == 0) {
            if (instance != null) {
                instance.updateButtons(true);
            }
            return;
        }
        
        // Searching again, or having no selection, starts at the first root item; otherwise the
        // search starts at the first selected item.
        final TreeItem[] result = scanTree.getSelection();
        final TreeItem currentItem = searchAgain || result.length == 0 
                ? scanTree.getItem(0) : result[0];
        // The thread gets the text and options as they are now, so edits made while it runs do not
        // affect it.
        searchThread = new TreeFinder(view, currentItem, lastSearchText, matchCase, wholeWord);
        // The listener is set before start, so the end event is handled even for a very short
        // search.
        TreeFinder.setListener(searchThread, new SearchEventListener());
        searchThread.start();        
    }
    
    /**
     * Releases resources used by the thread.
     */
    public static void releaseResources() {
        // The highlighter stays while a dialog is open, since that dialog still uses it.
        if (highlighter != null && instance == null) {
            ViewPartListener.unregisterFor(highlighter);
            highlighter = null;
        }
        stopSearchThread();
    }
    
    private static void stopSearchThread() {
        if (searchThread != null) {
            TreeFinder.cancelSearch(searchThread);
            searchThread = null;
        }
    }
    
    void updateButtons(final boolean searchEnabled) {        
        // End events can arrive after the window is gone, and touching disposed widgets would
        // throw, so nothing is changed in that case.
        if (shell.isDisposed() || findButton.isDisposed()) {
            return;
        }
        
        // Whitespace-only text counts as empty here, so Find stays disabled for it.
        findButton.setEnabled(searchEnabled && searchCombo != null 
                && !searchCombo.getText().trim().equals(""));       //$NON-NLS-1$
        searchCombo.setEnabled(searchEnabled);
        
        // On re-enable, Find becomes the default button again and focus returns to the combo for
        // the next query.
        if (searchEnabled) {
            final Shell parentShell = findButton.getShell();
            if (parentShell != null) {
                parentShell.setDefaultButton(findButton);
            }            
            searchCombo.setFocus();
        }
        
        matchCaseButton.setEnabled(searchEnabled);
        wholeWordButton.setEnabled(searchEnabled);        
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    public void modifyText(final ModifyEvent e) {
        // Any non-empty text enables Find; unlike updateButtons, this check does not trim
        // whitespace.
        final String searchText = searchCombo.getText();
        findButton.setEnabled(searchText.length() != 0);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
     */
    public void keyPressed(final KeyEvent e) {
        // Do nothing
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
     */
    public void keyReleased(final KeyEvent e) {
        // Pressing Delete while the drop-down list is open removes the highlighted history entry;
        // saveSearchHistory persists the change when the dialog closes.
        if (e.widget instanceof CCombo) {
            final CCombo searchCombo = (CCombo) e.widget;
            if (e.keyCode == SWT.DEL && searchCombo.getListVisible()) {
                final int selectedIndex = searchCombo.getSelectionIndex();
                if (selectedIndex != -1) {
                    searchCombo.remove(selectedIndex);
                }
            }
        }
    }
}
