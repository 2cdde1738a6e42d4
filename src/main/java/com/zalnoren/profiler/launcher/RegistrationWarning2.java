/*
 * Runnable that the launch code runs through ProfilerUIPlugin.runSync. It opens a warning
 * RegistrationInfoDialog with no parent shell and shows the certificate info that LicenseChecker
 * kept.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.certificate.KeyedCertificate;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.launcher.dialogs.RegistrationInfoDialog;

class RegistrationWarning2 implements Runnable {

	public void run() {
		KeyedCertificate info = LicenseChecker.getRegistrationInfo();
		new RegistrationInfoDialog(
				null,
				NLSMessages.registrationInfoDialogTitleWarning,
				NLSMessages.registrationInfoDialogDescriptionWarning, info)
				.open();
	}
}
