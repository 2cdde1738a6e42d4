package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.table.TreeTable;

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
 * A dialog window for search in Tree components.
 * Constructs dialog instance and shows it in a
 * window. The search is performed on the {@link TreeTable}
 * component the dialog is associated with. A call
 * to {@link #startSearch(TreeTable)} routine makes a search in
 * a specified TreeTable.
 * <br><br>
 * Usage example: 
 * <br><br>
 * <pre>
 * FindDialog dialog = new FindDialog(parentShell, view);
 * dialog.startSearch(view);
 * </pre>
 */
public final class FindDialog extends TrayDialog implements KeyListener, ModifyListener {
	
	/** The currently open dialog, <code>null</code> if none is open. */
	private static FindDialog instance;
	/**
	 * Search text and options are static so they carry over from one dialog opening to the next
	 * and can be read by searches started with no dialog open.
	 */
	private static String searchText = "";
	private static boolean matchCase;
	private static boolean wholeWord;

	/** The opened dialog shell. */
	private final Shell shell;
	/** The viewer component on which the search will be performed. */
	private TreeTable view;
	private CCombo findCombo;
	
	private Button matchCaseButton;
	private Button wholeWordButton;
	private Button findButton;

	/**
	 * Shared by the open dialog and by searches started with no dialog; when no dialog is open it
	 * is created with a null dialog, and stopSearch() disposes it.
	 */
	private static ViewPartListener treeController;

	/**
	 * Holds the instance of the active
	 * <code>SearchThread</code>.
	 */
	private static TreeFinder searchThread;
	
	/* Construct FindDialog object. */
	public FindDialog(final Shell parentShell, final TreeTable treeComponent) {
		super(parentShell);
	    setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE);
	    
		this.shell = parentShell;
		this.view = treeComponent;
	    
	    // Replaces the shared controller without disposing the one it replaces.
	    treeController = new ViewPartListener(treeComponent, this);
		instance = this;
	}
	
    /**
     * Returns FindDialog if dialog window is open, <code>null</code>
     * otherwise.
     */
    public static FindDialog getInstance() {
        return instance;
    }

    public static String getSearchText() {
        return searchText;
    }

	/**
	 * Creates the dialog's contents
	 *
	 * @param parent the parent composite
	 * @return Control
	 */
    @Override
	protected Control createContents(final Composite parent) {
    	PlatformUI.getWorkbench().getHelpSystem()
        	.setHelp(parent, "com.zalnoren.mbs.mbprofiler.find_dialog"); //$NON-NLS-1$
    	
		final Control contents = super.createContents(parent);

	    getShell().setText(NLSMessages.findDialogTitle);
		
		// Controls stay disabled while a search thread is running, so the search cannot be changed
		// mid-run.
		setControlsEnabled(searchThread == null);      

		return contents;
	}
	/**
	 * Create the contents of the dialog
	 * by populating its free-form
	 *
	 * @param parent the parent composite
	 * @return Control
	 */
    @Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
	    GridLayout mainLayout = new GridLayout(2, false);   
	    container.setLayout(mainLayout);

	    final Label findLabel = new Label(container, SWT.NONE);
	    findLabel.setLayoutData(new GridData());
	    findLabel.setText(NLSMessages.findDialogLabelFind);
	    
	    // creates and fill Find combo control
	    findCombo = new CCombo(container, SWT.BORDER);
	    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
	    findCombo.setLayoutData(gridData);
	    // loadHistory() also sets matchCase, wholeWord and searchText from the preference store,
	    // so it must run before those values are applied to the widgets.
	    findCombo.setItems(loadHistory());
	    findCombo.setText(searchText);
	    findCombo.addModifyListener(this);
	    findCombo.addKeyListener(this);

	    final Group optionsGroup = new Group(container, SWT.NONE);

	    optionsGroup.setLayout(new GridLayout());
	    GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
	    data.horizontalSpan = 2;
	    optionsGroup.setLayoutData(data);
	    optionsGroup.setText(NLSMessages.findDialogGroupOptions);
	    
	    matchCaseButton = createCheckBox(optionsGroup, NLSMessages.findDialogCheckMatchCase);
	    matchCaseButton.setSelection(matchCase);
	    
	    wholeWordButton = createCheckBox(optionsGroup, NLSMessages.findDialogCheckWholeWord);
	    wholeWordButton.setSelection(wholeWord);

		return container;
	}

    private static Button createCheckBox(final Group group, final String label) {
        Button button = new Button(group, SWT.CHECK);
        
        button.setText(label);

        GridData data = new GridData();
        
        button.setLayoutData(data);
        
        return button;
    }

    private static IPreferenceStore getPreferenceStore2() {
        return ProfilerUIPlugin.getInstance()
            .getPreferenceStore();
    }
   
	private static int getIntPreference(final IPreferenceStore prefsStore,
			final String prefId, final int defaultValue) {
		
		// A default is only set when it differs from the stored default, so repeated calls don't
		// rewrite the store.
		if (prefsStore.getDefaultInt(prefId) != defaultValue) {
		    prefsStore.setDefault(prefId, defaultValue);
		}
		
		return prefsStore.getInt(prefId);
	}

	private static boolean getBooleanPreference(final IPreferenceStore prefsStore,
			final String prefId, final boolean defaultValue) {
		
		if (prefsStore.getDefaultBoolean(prefId) != defaultValue) {
		    prefsStore.setDefault(prefId, defaultValue);
		}
		
		return prefsStore.getBoolean(prefId);
	}

    private static String[] loadHistory() {
        IPreferenceStore store = getPreferenceStore2();

        matchCase = getBooleanPreference(store, "find.match_case", false);
        wholeWord = getBooleanPreference(store, "find.whole_word", false);
        // With count 0 the history is empty and searchText keeps its current value.
        int count = getIntPreference(store, "find.count", 0);
        String[] history = new String[count];
        for (int i = 0; i < count; i++) {
            history[i] = store.getString("find.item" + i);
        }
        
        if (count != 0) {
            // The most recent entry, index 0, becomes the initial search text.
            searchText = history[0];
        }

        return history;
    }

    private void saveSettings() {
        IPreferenceStore store = getPreferenceStore2();

        store.setValue("find.match_case", matchCaseButton.getSelection());
        store.setValue("find.whole_word", wholeWordButton.getSelection());
        String[] history = findCombo.getItems();
        // The count is saved alongside the items because loadHistory() reads exactly "find.count"
        // entries; stale "find.itemN" keys past the count are ignored.
        store.setValue("find.count", history.length);
        for (int i = 0; i < history.length; i++) {
            store.setValue("find.item" + i, history[i]);
        }
    }

	/**
	 * Creates the Search and Close buttons in the FindDialog
	 * button bar.
	 *
     * @param parent the parent composite
	 */
    @Override
	protected void createButtonsForButtonBar(final Composite parent) {
        // increment the number of columns in the button bar
	    GridLayout layout = (GridLayout) parent.getLayout();
	    // The button bar layout needs one column per button, or the buttons would wrap onto new
	    // rows.
	    layout.numColumns++;
	    
		this.findButton = createButton(parent, NLSMessages.findDialogBtnFind);
		this.findButton.addSelectionListener(new FindButtonListener(this));

		// increment the number of columns in the button bar
	    layout.numColumns++;
		final Button closeButton = createButton(parent,
		        IDialogConstants.CLOSE_LABEL);
		closeButton.addSelectionListener(new CloseButtonListener(this));

		this.findButton.setEnabled(searchText.length() != 0);

       final Shell shell = parent.getShell();
       if (shell != null) {
			shell.setDefaultButton(findButton);
       }
	}
	
	//creates a push button for the button bar
	private static Button createButton(final Composite parent, final String label) {
		Button button = new Button(parent, SWT.PUSH);
		GridData data = new GridData(SWT.END, SWT.FILL, false, false);
		data.widthHint = 72;
		button.setLayoutData(data);
		button.setText(label);
		return button;
	}

    @Override
	public boolean close() {
		// The combo text is captured before saveSettings() and before the widgets are disposed by
		// super.close().
		FindDialog.searchText = findCombo.getText();

        saveSettings();

        // Clearing the instance first lets stopSearch() dispose the shared controller.
        instance = null;
		
		stopSearch();
		
	    return super.close();
	}

    /**
     * Used for setting viewer component for which
     * the search should be performed.
     *
     * @param viewer component
     *            component in which the search will be performed
     */
    public void setView(final TreeTable viewer) {
        this.view = viewer;

        if (treeController != null) {
            ViewPartListener.reattachFor(treeController, viewer);
        }
    }
    
    /**
     * Returns the TreeTable component in which the
     * search will be performed.
     */
    public TreeTable getView() {
        return this.view;
    }


	/**
     * Adds Find word entry to combo history if it does not contain that entry
     * otherwise moves it to the top of the list.
     * Also removes the list entries exceeding the specified number.
	 * Make search in new search word in <code>Viewer</code> object using current
	 * search options. 
	 */
    private void addToHistory() {
		FindDialog.searchText = findCombo.getText();
		FindDialog.matchCase = matchCaseButton.getSelection();
		FindDialog.wholeWord = wholeWordButton.getSelection();

		if (FindDialog.searchText.length() > 0) {
			int index = findCombo.indexOf(FindDialog.searchText);
			if (index != -1) {
				findCombo.remove(index);
			}
						
			int limit = ProfilerPreferencePage.getFilterHistoryLimit();
			int itemCount = findCombo.getItemCount();
			
			// Removes items from the end down to index limit - 1, leaving limit - 1 entries so the
			// new one brings the total to limit. For example, limit 10 with 12 items removes
			// indices 11 down to 9, keeping 9.
			if (itemCount >= limit) {
				for (int i = itemCount - 1; i >= limit - 1; i--) {
					findCombo.remove(i);
				}
				
			}
			// Any earlier copy was removed above, so the entry is never listed twice and goes to
			// the top.
			findCombo.add(FindDialog.searchText, 0);				
		}
		//Make new search !
		startSearch(view);			
        //adds new search word to the combo list and starts the search process
	}
	
    /**
     * Stops active search thread(if any) and starts searching again
     * in the Tree that this dialog is associated with.
     *
     * @param viewer in which the search will be performed
     */
    public static void startSearch(final TreeTable viewer) {
        search(viewer, false);
    }
    
    /**
     * With fromTop false the search starts at the first selected item, or at the first tree item
     * if nothing is selected.
     */
    public static void search(final TreeTable viewer, final boolean fromTop) {
        // Any running search is cancelled first, so at most one TreeFinder exists at a time.
        cancelSearch();
        
        if (instance == null) {
            // initialize the static quick find controller
            if (treeController != null) {
                ViewPartListener.unregisterFor(treeController);
                treeController = null;
            }

            // With no dialog open, a fresh controller is built for this viewer and the old one is
            // disposed.
            treeController = new ViewPartListener(viewer, null);
        } else {
            instance.setControlsEnabled(false);
        }
        
		final Tree tree = viewer.getTree();
        // if no text to be find or no items in tree component
        // no search should be performed
        if ((FindDialog.searchText.length() == 0) || (tree.getItemCount() == 0)) {
            if (instance != null) {
                instance.setControlsEnabled(true);
            }
            return;
        }

        final TreeItem[] selection = tree.getSelection();
        final TreeItem startTreeItem;
        
        if (fromTop || selection.length == 0) {
            startTreeItem = tree.getItem(0);
        } else {
            startTreeItem = selection[0];
        }
        
        searchThread = new TreeFinder(viewer, startTreeItem, FindDialog.searchText,
                matchCase, wholeWord);
        TreeFinder.setListener(searchThread, new SearchEventListener());
        searchThread.start();
    }
			    
	/** 
	 * Stops performing a search in currently associated 
	 * Tree component. You need to call  {@link #startSearch(TreeTable)}
	 * method to search again.
	 */
	public static void stopSearch() {

		// kills quick find controller when no instance exists
		if (treeController != null && instance == null) {			
			ViewPartListener.unregisterFor(treeController);
			treeController = null;
		}
		
		// do current search process stop
        cancelSearch();
	}
    
    static TreeFinder getSearchThread() {
        return searchThread;
    }

    static ViewPartListener getTreeController() {
        return treeController;
    }

    static void addHistoryEntry(FindDialog dialog) {
        dialog.addToHistory();
    }

    static void setControlsEnabledFor(FindDialog dialog, boolean enabled) {
        dialog.setControlsEnabled(enabled);
    }

    static void setSearchThread(TreeFinder thread) {
        FindDialog.searchThread = thread;
    }

    static void setTreeController(ViewPartListener controller) {
        FindDialog.treeController = controller;
    }

    // do current search process stop
    private static void cancelSearch() {
        if(searchThread != null) {
            TreeFinder.cancelSearch(searchThread);
            searchThread = null;
        }
    }

    /**
     * Sets enabled/disabled Find button and Find combo components.
     * Used to sync them with other dialog GUI activities like
     * search thread.
     *
     * @param enabled Booleans dependent variable
     */
    private void setControlsEnabled(boolean enabled) {
        // Guards against updates arriving after the dialog widgets were disposed.
        if (shell.isDisposed() || findButton.isDisposed()) {
            return;
        }
        
        // Whitespace-only text keeps Find disabled here, whereas modifyText() only checks for
        // empty text.
        findButton.setEnabled(enabled && findCombo != null
            && !findCombo.getText().trim().equals(""));
        findCombo.setEnabled(enabled);

        if (enabled) {
            final Shell activeShell = findButton.getShell();
            if (activeShell != null) {
                activeShell.setDefaultButton(findButton);
            }
            findCombo.setFocus();
        }
        
        matchCaseButton.setEnabled(enabled);
        wholeWordButton.setEnabled(enabled);
    }

    /**
     * Enables the Find button only when the Find combo contains text.
     */
    public void modifyText(final ModifyEvent event) {
        String text = findCombo.getText();
        
        findButton.setEnabled(text.length() != 0);
    }

	public void keyPressed(final KeyEvent event) {
	}

    /* Removes selected word entry from combo history by pressing Delete key. */
    public void keyReleased(final KeyEvent event) {
        if (event.widget instanceof CCombo) {
            final CCombo combo = (CCombo) event.widget;
            
            //Removes entry from combo history by pressing DELETE key only when combo list is visible.
            if (event.keyCode == SWT.DEL && combo.getListVisible()) { 
                int index = combo.getSelectionIndex();
                if (index != -1) {
                    combo.remove(index);
                }
            }
        }
    }

    static FindDialog getDialogInstance() {
        return instance;
    }
}
