/*
 * Runnable that reads the current registration certificate from LicenseChecker and opens a
 * parentless registration dialog with the warning title and text.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.certificate.KeyedCertificate;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.launcher.dialogs.RegistrationInfoDialog;

class RegistrationWarning implements Runnable {
    public void run() {
        KeyedCertificate cert = LicenseChecker.getRegistrationInfo();
        new RegistrationInfoDialog(null, NLSMessages.registrationInfoDialogTitleWarning, NLSMessages.registrationInfoDialogDescriptionWarning, cert).open();
    }
}
