/*
 * Combines a borderless text field with a narrow "..." button whose listener fills the field
 * through a browse handler. The grid has no margins or spacing, so the pair takes the space of a
 * single text control. The static accessors let the button listener reach the private text field
 * and handler.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

final class TriggerFieldEditor extends Composite {

    private final Text text;
    private final BrowseHandler handler;
    private final Button browseButton;

    TriggerFieldEditor(final Composite parent, final BrowseHandler handler) {
        super(parent, SWT.NONE);
        // The handler may be null, in which case the button does nothing.
        this.handler = handler;

        GridLayout gridLayout = new GridLayout(2, false);

        gridLayout.horizontalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;

        setLayout(gridLayout);

        text = new Text(this, SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        text.setLayoutData(data);

        browseButton = new Button(this, SWT.PUSH);

        data = new GridData(SWT.RIGHT, SWT.FILL, false, true);
        // The button is held to an 18-pixel width hint and does not grow, so the text field takes
        // all the remaining width.
        data.widthHint = 18;
        browseButton.setLayoutData(data);
        browseButton.setText("..."); //$NON-NLS-1$
        browseButton.addSelectionListener(new BrowseButtonListener(this));
    }

    Text getTextField() {
        return text;
    }

    /**
     * Only the button changes state; the text field stays editable.
     */
    void setButtonEnabled(final boolean enable) {
        browseButton.setEnabled(enable);
    }

	static BrowseHandler handlerOf(TriggerFieldEditor editor) {
		return editor.handler;
	}

	static Text textFieldOf(TriggerFieldEditor editor) {
		return editor.text;
	}
}
