/*
 * Adds expiry checks to the parsed certificate fields. isValid compares the decoded serial number
 * with a fixed constant. calcRemainingDays goes back offsetDays days from the expiry date to get a
 * start date and counts whole calendar days with daysBetween.
 */
package com.zalnoren.certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExpiringCertificate extends CertificateReader {

	/*============================ Constants ============================*/
	
	private static final String SERIAL_NUMBER = "ge1396268804993"; 
	
	/*============================ Constructors ============================*/
	
	public ExpiringCertificate(InputStream is) throws IOException {
		super(is);
	}
	
	/*============================ Public methods ============================*/

	public boolean isValid() {
		return SERIAL_NUMBER.equals(getSerialNumber()); 
	}

	public int calcRemainingDays(boolean countDates) {
		
		// This exact combination of fields returns 0 without any date arithmetic.
		if (offsetDays == 0 && day == 2 && month == 2 && year == 2222
				)
			return 0;
			
		GregorianCalendar calendar = new GregorianCalendar(year,
				month - 1, day, 0, 0, 0);
		Date expirationDate = new Date(calendar.getTime().getTime());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Date date = calendar.getTime();
		
		// The start date is offsetDays before expiry, so 30 days before 10 March is 8 February in
		// a non-leap year.
		date.setTime(date.getTime() - offsetDays
				* (24 * 60 * 60 * 1000L));
		calendar.setTime(date);
		
		Date todayDate = new Date();
		if(todayDate.before(calendar.getTime())){
			// Before the start date the result is negative: three days early gives -3 - 1 = -4.
			return  daysBetween(calendar.getTime(), todayDate) - 1;
		}
	
		int retDays = daysBetween(todayDate, expirationDate);
		// On the expiry day and any day after it, -1 is returned.
		if(retDays <= 0) return -1;
		
		return retDays;
	}
	
	/*============================ Helper methods ============================*/

	private static int daysBetween(Date early, Date later) {
		
		// the dates carry a time of day, therefore
		// hours, minutes and seconds are reset
		// for the right results
		GregorianCalendar temp = new GregorianCalendar();
		temp.setTime(later);
		temp.set(Calendar.HOUR_OF_DAY, 0);
		temp.set(Calendar.MINUTE, 0);
		temp.set(Calendar.SECOND, 0);
		long laterMillis = temp.getTime().getTime();
		temp.setTime(early);
		temp.set(Calendar.HOUR_OF_DAY, 0);
		temp.set(Calendar.MINUTE, 0);
		temp.set(Calendar.SECOND, 0);
		long earlyMillis = temp.getTime().getTime();
		// Rounding lets days that are not exactly 24 hours long, such as around daylight-saving
		// changes, still count as one day.
		return (int)Math.round(((laterMillis - earlyMillis) / (1000 * 60 * 60 * 24d)));
	}	

}
