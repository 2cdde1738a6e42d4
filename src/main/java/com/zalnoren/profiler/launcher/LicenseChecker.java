/*
 * Reads the domain.crp certificate from the given directory and returns its remaining days. Only a
 * non-negative count is cached, so later calls skip the file. An invalid certificate gives -1 and
 * an expired one gives its negative day count, and neither result is cached.
 */
package com.zalnoren.profiler.launcher;

import com.zalnoren.certificate.KeyedCertificate;
import com.zalnoren.certificate.LicenseCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final class LicenseChecker {
	private static int cachedStatus = Integer.MIN_VALUE;
	private static KeyedCertificate registrationInfo;

	static int checkRegistration(String destDir) {
		if (cachedStatus == Integer.MIN_VALUE) {
			FileInputStream in = null;
			try {
				in = null;
				File domainCRP = new File(destDir, "domain.crp"); //$NON-NLS-1$
				in = new FileInputStream(domainCRP);
				LicenseCertificate crt = new LicenseCertificate(in);
				if (!crt.isValid()) {
					return -1;
				}
				registrationInfo = (KeyedCertificate) crt.toInfo();
				int haveDays = crt.getRemainingDays(false);
				if (haveDays < 0) {
					return haveDays;
				}
				cachedStatus = haveDays;
			} catch (Throwable t) {
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
			}
		}

		// This is still Integer.MIN_VALUE when opening or reading the file threw, because the
		// empty catch swallows the error; the next call then tries again.
		return cachedStatus;
	}

	static KeyedCertificate getRegistrationInfo() {
		return registrationInfo;
	}
}
