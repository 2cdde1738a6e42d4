/*
 * Certificate variant whose parseStream, run from the base constructor, can also read an EXT_VER:
 * header, an extension version and an encoded license key block. getRemainingDays first formats
 * the native key into dash-separated groups and checks it against the parsed key with KeyChecker.
 * A negative code is returned directly; otherwise the inherited expiry count gives the result.
 */
package com.zalnoren.certificate;

import com.zalnoren.LE;

import java.io.IOException;
import java.io.InputStream;

final public class LicenseCertificate extends ExpiringCertificate {
	
	/**
	 * There is no initializer, so the value assigned by parseStream during super(is) is kept; an
	 * initializer would overwrite it once the base constructor returns.
	 */
	private String licenseKey;
	
	/*============================ Constructors ============================*/
	
	public LicenseCertificate(InputStream is) throws IOException {
		super(is);
	}
	
	/*============================ Public methods ============================*/

	private int validateKey(){
		KeyChecker kc = new KeyChecker(this.licenseKey);
		return kc.checkKey(formatKey());
	}
	
	public int getRemainingDays(boolean countDates){
		int checkKeyResult = validateKey();
		// Negative KeyChecker codes are returned unchanged, while 0 and 0x7FFFFFFF go on to the
		// date count.
		if(checkKeyResult < 0){
			return checkKeyResult;
		}
		
		return calcRemainingDays(countDates);
	}
	
	public static String formatKey(){
		String key = LE.nGetKey();
		
		String formatedKey = "";
		
		// Joins groups of four with '-', so a 24-character native key becomes six groups and 29
		// characters. The length must be a multiple of 4 or substring throws.
		for(int i = 0; i < key.length(); i += 4){
			if(i != 0){
				formatedKey += "-";
			}
			formatedKey += key.substring(i, (i + 4));
		}
		
		return formatedKey;
	}
	
	public CertificateInfo toInfo(){
		return new KeyedCertificate(offsetDays, month, day, year, flags, name, company, serialNumber, null, licenseKey);
	}
	
	void parseStream(InputStream is) throws IOException{
	
		int position = 25;
		is.skip(100);

		//serial number size, read ahead of the serial number itself
		int size = readInt(is, position);
		int paddedSize = size + 2 + ((4 - ((size + 2) % 4)));
		if(size > 94){
			throw new IllegalArgumentException("Illegal or old version certificate");
		}
		
		//get header
		int headerSize = 8;
		byte[] rawBytes = new byte[headerSize];
		is.read(rawBytes);
		// The 8 header bytes are words 26 and 27.
		String header = new String(decryptBytes(rawBytes, ++position), 0, headerSize);

		int extensionVersion = -1;
		if(header.equals("EXT_VER:")){
			//read extension version
			extensionVersion = readInt(is, position += 2);
			readInt(is, ++position);
		}else{
			// Both branches reach byte 120 with position 29, so the 20-byte skip lands at byte 140
			// and position 35, as in the base layout.
			is.skip(8);  position += 3;
		}
		
		is.skip(20); position += 6;

		//read offsetDays field
		this.offsetDays = readInt(is, position);
		is.skip(40); position += 11;
		
		//read name
		int nameSize = readInt(is, position);
		int nameSizePadded = nameSize  + ((4 - (nameSize  % 4)));
		if(nameSize > 100){
			throw new IllegalArgumentException("Illegal or old version certificate");
		}
		
		rawBytes = new byte[nameSizePadded];
		is.read(rawBytes);
		this.name = new String(decryptBytes(rawBytes, ++position), 0, nameSize);

		is.skip(100 - nameSizePadded); position += 25;
		
		//read month
		this.month = readInt(is, position);
		is.skip(140); position += 36;
		
		//read day
		this.day = readInt(is, position);
		is.skip(28); position += 8;
		
		//read flags
		int rawFlags = readInt(is, position); position++;
		this.flags = (((rawFlags >>> 16) & 0xff) << 24) + (((rawFlags >>> 8) & 0xff) << 16) + 
		(((rawFlags >>> 0) & 0xff) << 8) + (((readInt(is, position) >>> 24) & 0xff) << 0);
		
		is.skip(12);
		
		//read serial number
		rawBytes = new byte[paddedSize];
		is.read(rawBytes);
		position += 4;
		this.serialNumber = new String(decryptBytes(rawBytes, position), 2, size); 
		
		is.skip(96 - paddedSize);
		position += 24;
		
		//read year
		this.year = readInt(is, position);

		is.skip(36);  position += 10;
		
		//read company name
		int companySize = readInt(is, position);
		int companySizePadded = companySize  + ((4 - (companySize  % 4)));
		if(companySize > 100){
			throw new IllegalArgumentException("Illegal or old version certificate");
		}
		
		rawBytes = new byte[companySizePadded];
		is.read(rawBytes);
		this.company = new String(decryptBytes(rawBytes, ++position), 0, companySize);

		is.skip(100 - companySizePadded);
		position += 25;

		//consume the trailing long values
		readLong(is, position); 
		
		if(extensionVersion < 1){

			// Without an extension version of at least 1, the key becomes the fixed ZZZZ key,
			// which KeyChecker answers with 0x7FFFFFFF, so only the date check applies.
			is.skip(140);
			
			this.licenseKey = "ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ";
		}else{
			
			// The trailing long took 2 words and the 36 skipped bytes are 9 more, which makes 11.
			is.skip(36);  position += 11;
			
			//read license key
			int keySize = readInt(is, position);
			// The key length must lie between 0 and 100.
			if(keySize > 100 || keySize < 0){
				throw new IllegalArgumentException("Illegal or old version certificate");
			}
			
			int keySizePadded = keySize + ((4 - (keySize % 4)));
			rawBytes = new byte[keySizePadded];
			is.read(rawBytes);
			this.licenseKey = new String(decryptBytes(rawBytes, ++position), 0, keySize);
		
			is.skip(100 - keySizePadded);
		}

		readLong(is, position + 37);
		is.close();
	
	}

}
