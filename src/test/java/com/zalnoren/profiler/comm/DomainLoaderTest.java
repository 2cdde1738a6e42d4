package com.zalnoren.profiler.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The headless server's gate: without domain.crp the level stays Integer.MIN_VALUE, which main
 * reports as "Version expired" before opening anything.
 */
public class DomainLoaderTest {

	@Test
	public void headlessGateRefusesWithoutCertificate() throws Exception {
		// A fresh empty directory, so no domain.crp can be found in it.
		File dir = Files.createTempDirectory("nodomain").toFile();

		assertEquals(Integer.MIN_VALUE, DomainLoader.readDomainId(dir.getPath()));
		// A refused gate leaves no certificate stored.
		assertNull(DomainLoader.getDomain());
	}
}
