package com.zalnoren.profiler.launcher;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * LicenseCheck checks the license state before profiling.
 */
public final class LicenseCheck {
  
    /**
     * Indicates if the license is blocked.
     * @return <code>false</code> if the launcher should continue
     */
    public static boolean isLicenseBlocked() {
        // Only the sign and range of the result are used here: negative blocks, positive blocks as
        // evaluation, zero lets the launch continue.
        final int checkResult = LicenseManager.checkLicense(ProfilerUIPlugin.getProfilerDir());
        if (checkResult < 0) { //Version / Product has expired
            
            // The three lowest negative codes, -MAX_VALUE to -MAX_VALUE+2, get the registration
            // dialog; any other negative code gets the plain expiry warning.
            if (checkResult >= -Integer.MAX_VALUE && checkResult <= -Integer.MAX_VALUE + 2) {
                //Registered version has expired. Open warning dialog
                ProfilerUIPlugin.scheduleTask(new RegistrationWarningTask());
            } else {                
                MessageDialog.openWarning(null, NLSMessages.messageTitle, NLSMessages.versionExpired);
            }
            return true;
        } else if (checkResult > 0) { //Evaluation version.
            // An evaluation license also blocks the launch, after showing a warning.
            MessageDialog.openWarning(null, NLSMessages.messageTitle, NLSMessages.warningEvaluationFunction);
            return true;
        }
        return false;
    }  
}
