package com.zalnoren.certificate;

import java.io.File;

/**
 * Immutable holder for one certificate's fields; the constructor is package-private, so instances
 * are created only inside this package.
 */
public class CertificateInfo {
	
	private final int offsetDays;
	private final int month;
	private final int day;
	private final int year;
	/**
	 * Four packed bytes, high to low: major version, minor version, restriction count,
	 * restrictions; 0x01020300 reads as version "1.2", count 3, restrictions 0.
	 */
	private final int flags;
	private final String name;
	private final String company;
	private final String serialNumber;
	private final File file;
	
	/*============================ Constructors ============================*/
	
	CertificateInfo(int offsetDays, int month, int day, int year,
			int flags, String name, String company, String serialNumber,
			File file) {
		this.offsetDays = offsetDays;
		this.month = month;
		this.day = day;
		this.year = year;
		this.flags = flags;
		this.name = name;
		this.company = company;
		this.serialNumber = serialNumber;
		this.file = file;
	}
	
	/*============================ Public methods ============================*/
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * The certificate's product name as read; callers keep the part before the first colon.
	 */
	public String getProductName() {
		return name;
	}
	
	/**
	 * The two high bytes of the flags, as "major.minor".
	 */
	public String getProductVersion() {
		return ((flags >>> 24) & 0xff) + "." + ((flags >>> 16) & 0xff);
	}
	
	/**
	 * The third byte of the flags; a positive count makes the headless server send the
	 * restrictions to the agent.
	 */
	public int getRestrictionCount() {
		return (flags >>> 8) & 0xff;
	}
	
	/**
	 * The low byte of the flags, sent to the agent as an interval in seconds (0 = the default).
	 */
	public int getRestrictions() {
		return flags & 0xff;
	}
}
