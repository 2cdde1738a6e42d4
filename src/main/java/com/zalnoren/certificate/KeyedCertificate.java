/*
 * CertificateInfo that also keeps a license key, set once by the package-private constructor;
 * LicenseCertificate.toInfo builds it with the parsed key and no file.
 */
package com.zalnoren.certificate;

import java.io.File;

final public class KeyedCertificate extends CertificateInfo {

	private String key;
	
	/*============================ Constructors ============================*/
	
	KeyedCertificate(int offsetDays, int month, int day, int year,
			int flags, String name, String company, String serialNumber,
			File file, String key) {
		super(offsetDays, month, day, year, flags, name, company, serialNumber,
				file);
		this.key = key;
	}
}
