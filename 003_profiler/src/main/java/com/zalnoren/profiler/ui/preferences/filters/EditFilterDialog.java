/*
 * Edits the class name and method name of a MethodFilterEntry and reports whether the result is
 * valid. The text fields write into the given entry on every change. Each change then re-runs
 * validation: first TriggerValidator, then a duplicate check against the existing filters, and the
 * outcome goes to StatusDialog.updateStatus. Changing the class field also enables or disables the
 * method widgets, because a method needs a class, and a package pattern ending in ".*" has no
 * single class whose methods could be browsed.
 */
package com.zalnoren.profiler.ui.preferences.filters;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.launcher.dialogs.triggers.ClassNameProposalProvider;
import com.zalnoren.profiler.launcher.dialogs.triggers.MethodBrowseHandler;
import com.zalnoren.profiler.launcher.dialogs.triggers.MethodLabelProvider;
import com.zalnoren.profiler.launcher.dialogs.triggers.MethodProposalProvider;
import com.zalnoren.profiler.launcher.dialogs.triggers.TriggerValidator;
import com.zalnoren.profiler.launcher.dialogs.triggers.TypeBrowseHandler;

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
 * Dialog used for editing a method filter.
 */
public final class EditFilterDialog extends StatusDialog implements ModifyListener, SelectionListener {
    /**
     * The entry passed in is changed directly by modifyText; the dialog keeps no copy of its
     * starting values.
     */
    private final MethodFilterEntry fFilter;
    /**
     * Raw list whose elements are cast to MethodFilterEntry in isDuplicateFilter, so any other
     * element type fails there with a ClassCastException.
     */
    private final List /*<MethodFilterEntry>*/ fExistingFilters;

    private Text fClassNameText;
    private Button fClassNameBrowseButton;
    
    private Text fMethodNameText;
    private Button fMethodNameBrowseButton;

    /**
     * editExisting only chooses between the edit and new titles; it does not change how the entry
     * is validated.
     */
    public EditFilterDialog(Shell parent, MethodFilterEntry filter, List existingFilters, boolean editExisting) {
            super(parent);
            fFilter = filter;
            fExistingFilters = existingFilters;
            setShellStyle(getShellStyle() | SWT.RESIZE);
            setTitle(editExisting ? NLSMessages.editFilterDialogEditTitle : NLSMessages.editFilterDialogNewTitle);
    }

    protected Control createDialogArea(Composite parent) {
          Composite outerContainer = new Composite(parent, SWT.NONE);
          GridLayout layout = new GridLayout();
          layout.marginHeight = 0;
          layout.marginWidth = 0;
          layout.marginTop = 5;
          layout.marginLeft = 5;
          layout.marginRight = 5;
          layout.marginBottom = 5;
          // Two columns: each label spans both columns on its own row, and the text field and its
          // browse button share the row below it.
          layout.numColumns = 2;
          outerContainer.setLayout(layout);
          outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

          // The hints size each text field to one line high and about sixty average characters
          // wide in the dialog font.
          int textHeightHint = convertHeightInCharsToPixels(1);
          int textWidthHint = convertWidthInCharsToPixels(60);

          createLabel(outerContainer, NLSMessages.profilerFiltersPreferencePageColClassName);
          fClassNameText = createText(outerContainer, fFilter.getClassName(), textHeightHint, textWidthHint);
          // The listener is added after createText has set the initial value, so filling the field
          // from the entry does not call modifyText.
          fClassNameText.addModifyListener(this); 
          // The class field gets class-name proposals with a null project.
          setupContentAssist(fClassNameText, null, true);
          fClassNameBrowseButton = createButton(outerContainer, SWT.NONE, "...");
          fClassNameBrowseButton.addSelectionListener(this);

          createLabel(outerContainer, NLSMessages.profilerFiltersPreferencePageColMethod);
          fMethodNameText = createText(outerContainer, fFilter.getMethodName(), textHeightHint, textWidthHint);
          fMethodNameText.addModifyListener(this);
          // The method proposal provider is given fClassNameText, so the class field must already
          // exist when this runs.
          setupContentAssist(fMethodNameText, null, false);
          fMethodNameBrowseButton = createButton(outerContainer, SWT.NONE, "...");
          fMethodNameBrowseButton.addSelectionListener(this);
          // Runs only after both method widgets exist, because it enables or disables them; it
          // sets their starting state from the entry's class name.
          updateFieldState();

          PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.mbs.mbprofiler.preference_page"); //$NON-NLS-1$
          return outerContainer;
    }

    protected Control createButtonBar(Composite parent) {
         // Validation waits until the button bar exists so that the opening status, for example an
         // error for an empty class name, is applied once the OK button is present.
         Control buttonbar = super.createButtonBar(parent);
         validateFilter();
         return buttonbar;
    }

    private static Label createLabel(Composite parent, String text) {
          Label label = new Label(parent, SWT.NONE);
          label.setText(text);
          GridData labelGD = new GridData(GridData.FILL_HORIZONTAL);
          // Spanning both columns keeps the label from taking the cell meant for the text field.
          labelGD.horizontalSpan = 2;
          labelGD.horizontalIndent = 5;
          label.setLayoutData(labelGD);
          return label;
    }

    private static Text createText(Composite parent, String value, int textHeightHint, int textWidthHint) {
         Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
         text.setFont(parent.getFont());
         GridData firstTextGD = new GridData(GridData.FILL_HORIZONTAL);
         firstTextGD.horizontalIndent = 5;
         firstTextGD.heightHint = textHeightHint;
         firstTextGD.widthHint = textWidthHint;

         text.setLayoutData(firstTextGD);
         text.setText(value);
         return text;
    }

    private static Button createButton(Composite parent, int style, String text) {
         Button button = new Button(parent, style);
         GridData buttonGD = new GridData();
         buttonGD.horizontalIndent = 5;
         button.setLayoutData(buttonGD);
         button.setText(text);
         return button;
    }
    
    private void setupContentAssist(Text textField, IProject project, boolean isClass) {
         // The content-proposal marker appears at the field's top left, and only while the field
         // has focus.
         ControlDecoration controlDecoration = new ControlDecoration(textField, SWT.TOP | SWT.LEFT);
         controlDecoration.setShowOnlyOnFocus(true);
         controlDecoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL).getImage());

         IContentProposalProvider cpp;
         if (isClass) {
               cpp = new ClassNameProposalProvider(project);
         } else{
               cpp = new MethodProposalProvider(project, fClassNameText);
         }

         TextContentAdapter contentAdapter = new TextContentAdapter();
         // Null auto-activation characters mean proposals appear only when requested through the
         // content assist command.
         ContentAssistCommandAdapter adapter = new ContentAssistCommandAdapter(textField, contentAdapter, cpp, null, null);
         adapter.setLabelProvider(new MethodLabelProvider());
         // An accepted proposal replaces the whole field text rather than being inserted at the
         // caret.
         adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
    }

    /*
     * @see ModifyListener#modifyText(ModifyEvent)
     */
    public void modifyText(ModifyEvent e) {
          Object source = e.getSource();
          if (source instanceof Text) {
                if (source == fClassNameText) {
                      String value = fClassNameText.getText();
                      // The entry is updated first because updateFieldState reads the class name
                      // from the entry, not from the widget.
                      fFilter.setClassName(value);
                      updateFieldState();
                      validateFilter();
                }
                else if (source == fMethodNameText) {
                      // A method name does not affect which widgets are enabled, so only
                      // validation runs.
                      fFilter.setMethodName(fMethodNameText.getText());
                      validateFilter();
                }
          }
    }

    /**
     * For example, "com.a.*" strips to "com.a": the method field stays enabled, but browsing is
     * off. ".*" strips to "", which disables both method widgets, as does an empty class name.
     */
    private void updateFieldState() {
        String className = fFilter.getClassName();
        boolean isPackage = false;
        if (className.endsWith(".*")) { //$NON-NLS-1$
          isPackage = true;
          className = className.substring(0, className.length() - 2);
        }
        boolean isEmpty = "".equals(className); //$NON-NLS-1$
        fMethodNameText.setEnabled(!isEmpty);
        fMethodNameBrowseButton.setEnabled(!isEmpty && !isPackage);
    }
    
    private void validateFilter() {
        // A null result means the trigger check passed; any non-null status is shown as it is, and
        // the duplicate check is skipped.
        IStatus status = TriggerValidator.validateTrigger(fFilter.getClassName(), fFilter.getMethodName(), null, false, true);
        if (status == null) {
            // Need to validate if given filter is duplicated
            if (isDuplicateFilter()) {
                // A duplicate is reported as an error under the plugin's symbolic name.
                status = new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), NLSMessages.triggersTabDuplicateFilter);
            } else {
                // A fresh StatusInfo is an OK status with no message, which clears any earlier
                // error.
                status = new StatusInfo();
            }
        }

        updateStatus(status);
    }
    
    private boolean isDuplicateFilter() {
        // Matches rely on MethodFilterEntry.equals; an empty list never reports a duplicate.
        for (int i = 0; i < fExistingFilters.size(); i++) {
            MethodFilterEntry existingFilter = (MethodFilterEntry) fExistingFilters.get(i);
            if (existingFilter.equals(fFilter)) return true;
        }
        return false;
    }
    
    /*
     * @see SelectionListener#widgetDefaultSelected(SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /*
     * @see SelectionListener#widgetSelected(SelectionEvent)
     */
    public void widgetSelected(SelectionEvent e) {
          Object source = e.getSource();
          if (source instanceof Button) {
                 Button button = (Button) source;
                 if (button == fClassNameBrowseButton) {
                    // A null result leaves the field untouched. Otherwise setText fires
                    // modifyText, which updates the entry, the field state and the validation.
                    String resultSelection = new TypeBrowseHandler(null).browse(fClassNameText, fClassNameText.getText());
                    if (resultSelection != null) {
                       fClassNameText.setText(resultSelection);
                    }
                }
                else if (button == fMethodNameBrowseButton) {
                     // The method browser gets the class name currently typed, not a value checked
                     // by validation.
                     String resultSelection = new MethodBrowseHandler(null, fClassNameText.getText()).
                             browse(fMethodNameText, fMethodNameText.getText());
                     if (resultSelection != null) {
                           fMethodNameText.setText(resultSelection);
                     }
                }
         }
    }

}
