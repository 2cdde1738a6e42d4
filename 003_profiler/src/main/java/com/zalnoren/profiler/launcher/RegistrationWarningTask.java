/*
 * Runnable that fetches the registration info and opens a warning dialog for it; LicenseCheck
 * schedules it through ProfilerUIPlugin.scheduleTask when the check returns one of three codes
 * near -Integer.MAX_VALUE.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.certificate.KeyedCertificate;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.launcher.dialogs.RegistrationInfoDialog;

class RegistrationWarningTask implements Runnable {

    public void run() {
        KeyedCertificate licenseInfo = LicenseChecker.getRegistrationInfo();
        RegistrationInfoDialog dialog = new RegistrationInfoDialog(null,
                NLSMessages.registrationInfoDialogTitleWarning, NLSMessages.registrationInfoDialogDescriptionWarning,
                licenseInfo);
        dialog.open();
    }
}
