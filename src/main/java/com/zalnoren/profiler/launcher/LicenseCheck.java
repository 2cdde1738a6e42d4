/*
 * Turns the registration check result for the profiler directory into a warning dialog and reports
 * whether any warning was shown.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * License test.
 */
public final class LicenseCheck {
    public static boolean checkLicense() {
        boolean showExpiredVersionMessage = false;
        final int result = LicenseChecker.checkRegistration(ProfilerUIPlugin.getProfilerDir());
        if (result < 0) {
            // Results from -Integer.MAX_VALUE to -Integer.MAX_VALUE + 2 open the registration
            // dialog; any other negative value, including Integer.MIN_VALUE, gets the
            // expired-version warning instead.
            if (result >= -Integer.MAX_VALUE && result <= (-Integer.MAX_VALUE + 2)) {
                ProfilerUIPlugin.runSync(new RegistrationWarning());
            } else {
                MessageDialog.openWarning(null, NLSMessages.messageTitle, NLSMessages.versionExpired);
            }

            showExpiredVersionMessage = true;
        } else if (result > 0) {
            //evaluation
            MessageDialog.openWarning(null, NLSMessages.messageTitle, NLSMessages.warningEvaluationFunction);

            showExpiredVersionMessage = true;
        }
        // A result of zero returns false and shows no dialog.
        return showExpiredVersionMessage;
    }
}
