/*
 * Shows a warning on the active shell made of the unavailable message plus a reason chosen from
 * the class loader record's status. It then stores the dialog's checkbox state in the plugin
 * preferences under warning.profiler_helper.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.records.ClassLoaderRecord;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Shell;

class ProfilerHelperWarning implements Runnable {
    final ProfilerTarget owner;
    private final ClassLoaderRecord unavailableInfo;

    ProfilerHelperWarning(ProfilerTarget owner, ClassLoaderRecord info) {
        this.owner = owner;
        unavailableInfo = info;
    }

    public void run() {
        Shell shell = ProfilerUIPlugin.getActiveShell();

        String message = NLSMessages.toStringErrUnav + "\n"; //NON-NLS-1

        // A status of 2 selects toStringErrVerReason; every other status, 0 included, gets
        // toStringErrUnavReason.
        if (unavailableInfo.status == 2) {
            message += NLSMessages.toStringErrVerReason;
        } else {
            message += NLSMessages.toStringErrUnavReason;
        }

        // The checkbox starts unchecked, and the null store and key mean the dialog itself saves
        // nothing.
        MessageDialogWithToggle dialog = MessageDialogWithToggle.openWarning(
                shell,
                NLSMessages.messageTitle,
                message,
                NLSMessages.profilerPreferencePageWarningProfilerHelper,
                false, null, null);

        // The toggle state is written on every run, so closing the dialog with the box unchecked
        // stores false.
        ProfilerUIPlugin.getInstance().getPreferenceStore().
                setValue("warning.profiler_helper", dialog.getToggleState()); //NON-NLS-1
    }
}
