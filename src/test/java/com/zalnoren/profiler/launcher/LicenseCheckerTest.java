package com.zalnoren.profiler.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The launch, save and load actions call LicenseChecker.checkRegistration(profilerDir). Without a
 * readable certificate it stays at Integer.MIN_VALUE: below the registration dialog range
 * (-Integer.MAX_VALUE .. -Integer.MAX_VALUE + 2), so the callers show "Version expired" and stop.
 */
public class LicenseCheckerTest {

	@Test
	public void refusesWhenTheProfilerDirHasNoCertificate() throws Exception {
		// A fresh empty directory, so no certificate file exists.
		File dir = Files.createTempDirectory("nolicence").toFile();

		assertEquals(Integer.MIN_VALUE, LicenseChecker.checkRegistration(dir.getPath()));
		// A refused check leaves no registration info.
		assertNull(LicenseChecker.getRegistrationInfo());
	}

	@Test
	public void refusesAFileTheCertificateReaderRejects() throws Exception {
		File dir = Files.createTempDirectory("badlicence").toFile();
		// domain.crp is the certificate file name that the checker looks for in the profiler
		// directory.
		FileOutputStream out = new FileOutputStream(new File(dir, "domain.crp"));
		out.write(new byte[2000]); // zeros decode to an oversized serial number field
		out.close();

		assertEquals(Integer.MIN_VALUE, LicenseChecker.checkRegistration(dir.getPath()));
		assertNull(LicenseChecker.getRegistrationInfo());
	}
}
