/*
 * Shows a warning with the given message, either as a plain dialog or, when useToggle is set, with
 * a checkbox. The checkbox's final state is saved as a boolean under preferenceKey in the plugin's
 * preference store.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;

class WarningDialog implements Runnable {
    final ProfilerTarget owner;
    private final boolean useToggle;
    private final String message;
    private final String toggleMessage;
    private final String preferenceKey;

    WarningDialog(ProfilerTarget owner, boolean useToggle, String message, String toggleMessage, String preferenceKey) {
        this.owner = owner;
        this.useToggle = useToggle;
        this.message = message;
        this.toggleMessage = toggleMessage;
        this.preferenceKey = preferenceKey;
    }

    public void run() {
        if (useToggle) {
            // The checkbox starts unchecked and the dialog gets no store, so the next statement
            // saves its state after the dialog closes.
            MessageDialogWithToggle dialog = MessageDialogWithToggle.openWarning(
                    ProfilerUIPlugin.getActiveShell(),
                    NLSMessages.messageTitle,
                    message,
                    toggleMessage,
                    false, null, null);
            ProfilerUIPlugin.getInstance().getPreferenceStore().
                    setValue(preferenceKey, dialog.getToggleState());
        } else {
            // The plain form has no parent shell and saves nothing, so toggleMessage and
            // preferenceKey play no part here.
            MessageDialog.openWarning(
                    null,
                    NLSMessages.messageTitle,
                    message);
        }
    }
}
