/*
 * Shows a resizable dialog for creating or editing one profiler filter, with a class name field
 * and a method name field, each with content assist and a "..." browse button. Every keystroke or
 * browse result is written straight into the Filter passed in, so the caller's object is changed
 * in place while the dialog is open. After each change the dialog re-checks the pair with
 * TypeUtils.validate and against the supplied list of filters, and reports the result through the
 * StatusDialog status line. The method controls are enabled or disabled according to the current
 * class name.
 */
package com.zalnoren.profiler.ui.preferences.filters;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.launcher.dialogs.triggers.ClassBrowseHandler;
import com.zalnoren.profiler.launcher.dialogs.triggers.MethodBrowseHandler;
import com.zalnoren.profiler.launcher.dialogs.triggers.ProposalLabelProvider;
import com.zalnoren.profiler.launcher.dialogs.triggers.TriggerProposalProvider;
import com.zalnoren.profiler.launcher.dialogs.triggers.TypeProposalProvider;
import com.zalnoren.profiler.launcher.dialogs.triggers.TypeUtils;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.internal.debug.ui.StatusInfo;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.fieldassist.ContentAssistCommandAdapter;

/**
 * Provides UI interaction during creation/modification of filters
 * 
 */
public final class EditFilterDialog extends StatusDialog implements
		ModifyListener, SelectionListener {
	/**
	 * The filter being edited; the text fields write into it directly rather than into a copy.
	 */
	private final Filter filter;
	/**
	 * Existing filters that the edited filter is compared against, using Filter.equals (class and
	 * method name), to detect duplicates.
	 */
	private final List filters;
	private Text classText;
	private Button classButton;
	private Text methodText;
	private Button methodButton;

	/**
	 * editMode only chooses between the edit and new titles; SWT.RESIZE is added to the default
	 * shell style so the dialog can be resized.
	 */
	public EditFilterDialog(Shell parent, Filter filter, List filters,
			boolean editMode) {
		super(parent);
		this.filter = filter;
		this.filters = filters;
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle(editMode ? NLSMessages.editFilterDialogEditTitle
				: NLSMessages.editFilterDialogNewTitle);
	}

	protected Control createDialogArea(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		final int margin = 5;
		layout.marginTop = margin;
		layout.marginLeft = margin;
		layout.marginRight = margin;
		layout.marginBottom = margin;
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Sizes are in font units: one character high and sixty characters wide for each text
		// field.
		final int h = convertHeightInCharsToPixels(1);
		final int w = convertWidthInCharsToPixels(60);

		createLabel(composite,
				NLSMessages.profilerFiltersPreferencePageColClassName);
		// The class field must be created before the method field's content assist is installed,
		// because the method proposal provider is handed classText.
		classText = createText(composite, filter.getClassName(), h, w);
		classText.addModifyListener(this);
		installContentAssist(classText, null, true);

		classButton = createButton(composite, SWT.NONE, "...");
		classButton.addSelectionListener(this);

		createLabel(composite,
				NLSMessages.profilerFiltersPreferencePageColMethod);

		methodText = createText(composite, filter.getMethodName(), h, w);
		methodText.addModifyListener(this);
		installContentAssist(methodText, null, false);

		methodButton = createButton(composite, SWT.NONE, "...");
		methodButton.addSelectionListener(this);

		// Runs only after both method controls exist, because updateEnablement enables and
		// disables them directly.
		updateEnablement();

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
				"com.zalnoren.profiler.preference_page");
		return composite;
	}
	
	protected Control createButtonBar(final Composite parent) {
		final Control bar = super.createButtonBar(parent);
		// Validation runs after the superclass has built the button bar, so the first status is
		// applied while the buttons already exist.
		validate();
		return bar;
	}

	private static Label createLabel(Composite parent, String text) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		final GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.horizontalIndent = 5;
		label.setLayoutData(data);
		return label;
	}

	private static Text createText(Composite parent, String text, int height,
			int width) {
		final Text stext = new Text(parent, SWT.BORDER | SWT.SINGLE);
		stext.setFont(parent.getFont());
		final GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalIndent = 5;
		data.heightHint = height;
		data.widthHint = width;
		stext.setLayoutData(data);
		stext.setText(text);
		return stext;
	}

	private static Button createButton(Composite parent, int style, String label) {
		final Button button = new Button(parent, style);
		final GridData data = new GridData();
		data.horizontalIndent = 5;
		button.setLayoutData(data);
		button.setText(label);
		return button;
	}

	/**
	 * The project argument is passed as null by both callers here. types selects the proposal
	 * source: type proposals for the class field, or trigger proposals tied to the class field for
	 * the method field.
	 */
	private void installContentAssist(final Text text, final IProject project,
			final boolean types) {
		final ControlDecoration controlDecoration = new ControlDecoration(text,
				SWT.TOP | SWT.LEFT);
		controlDecoration.setShowOnlyOnFocus(true);
		controlDecoration.setImage(FieldDecorationRegistry.getDefault()
				.getFieldDecoration("DEC_CONTENT_PROPOSAL").getImage());
		IContentProposalProvider provider;
		if (types) {
			provider = new TypeProposalProvider(project);
		}
		else {
			provider = new TriggerProposalProvider(project, classText);
		}
		final TextContentAdapter adapter = new TextContentAdapter();
		final ContentAssistCommandAdapter adapter2 = new ContentAssistCommandAdapter(
				text, adapter, provider, null, null);
		adapter2.setLabelProvider(new ProposalLabelProvider());
		// An accepted proposal replaces the whole field text instead of being inserted at the
		// cursor.
		adapter2
				.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
	}

	/**
	 * Edits to the class field also refresh enablement, because the method controls depend on the
	 * class name. Edits to the method field only need revalidation.
	 */
	public void modifyText(ModifyEvent e) {
		final Object source = e.getSource();
		if (source instanceof Text) {
			if (source == classText) {
				filter.setClassName(classText.getText());
				updateEnablement();
				validate();
			}
			else if (source == methodText) {
				filter.setMethodName(methodText.getText());
				validate();
			}
		}
	}

	/**
	 * Example: "" or ".*" reduces to an empty name and disables both method controls. "com.foo.*"
	 * becomes "com.foo" with wildcard set, so the method field stays enabled but the method browse
	 * button is disabled. "com.foo.Bar" enables both.
	 */
	private void updateEnablement() {
		String text = filter.getClassName();
		boolean wildcard = false;
		if (text.endsWith(".*")) {
			wildcard = true;
			text = text
					.substring(0, text.length() - 2);
		}
		final boolean empty = "".equals(text);
		methodText.setEnabled(!empty);
		methodButton.setEnabled(!empty && !wildcard);
	}
	
	private void validate() {
		// A null result from TypeUtils.validate is treated as "no problem found". Only then is the
		// duplicate check done, so a validation error takes priority over a duplicate error.
		IStatus status = TypeUtils.validate(filter.getClassName(), filter.getMethodName(), null, false, true);
		if (status == null) {
			if (isDuplicate()) {
				status = new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), NLSMessages.triggersTabDuplicateFilter);
			}
			else {
				// An empty StatusInfo clears any earlier error shown by the dialog.
				status = new StatusInfo();
			}
		}
		updateStatus(status);
	}
	
	/**
	 * Linear scan; returns true as soon as any list entry equals the edited filter by class and
	 * method name.
	 */
	private boolean isDuplicate() {
		for (int i = 0; i < filters.size(); i++) {
			final Filter filter = (Filter) filters.get(i);
			if (filter.equals(this.filter)) {
				return true;
			}
		}
		return false;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		final Object source = e.getSource();
		if (source instanceof Button) {
			final Button button = (Button) source;
			if (button == classButton) {
				final String selection = new ClassBrowseHandler(
						null).browse(classText, classText.getText());
				if (selection != null) {
					// Setting the text fires a modify event, which goes through modifyText, so the
					// filter is updated and revalidated the same way as when the user types.
					classText.setText(selection);
				}
			}
			else if (button == methodButton) {
				// The method browser receives the current class field text so it can offer methods
				// of that class.
				final String selection = new MethodBrowseHandler(
						null, classText.getText()).browse(
						methodText, methodText.getText());
				if (selection != null) {
					methodText.setText(selection);
				}
			}
		}
	}

}
