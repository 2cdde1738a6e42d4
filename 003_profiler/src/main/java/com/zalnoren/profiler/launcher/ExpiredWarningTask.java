/*
 * Runnable that opens a registration warning dialog showing the current registration info;
 * launchProfiler hands it to ProfilerUIPlugin.runAsync when the registration check returns one of
 * three codes near -Integer.MAX_VALUE.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.certificate.KeyedCertificate;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.launcher.dialogs.RegistrationInfoDialog;

class ExpiredWarningTask implements Runnable {
    
    public void run() {
        KeyedCertificate licenseInfo = LicenseChecker.getRegistrationInfo();
        RegistrationInfoDialog dialog = 
            new RegistrationInfoDialog(null,
                                       NLSMessages.registrationInfoDialogTitleWarning,
                                       NLSMessages.registrationInfoDialogDescriptionWarning,
                                       licenseInfo);
        dialog.open();
    }
}
