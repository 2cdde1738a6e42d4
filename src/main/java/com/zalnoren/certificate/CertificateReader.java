/*
 * Parses a fixed-layout binary certificate inside the constructor and fills the date, offset,
 * flags, name, company and serial number fields that toInfo and subclasses read. Every 32-bit word
 * is read big-endian, XORed with three times its word index (byte offset / 4) and with 0x7FFFFFFF,
 * and then passed through permuteBits. String blocks go through decryptBytes, which applies the
 * same steps word by word. parseStream must keep its skips and its position counter in step,
 * because a wrong position decodes a word to a different value.
 */
package com.zalnoren.certificate;

import java.io.IOException;
import java.io.InputStream;

public class CertificateReader {
	int offsetDays         = -1;
	int day                = -1;
	int month              = -1;
	int year               = -1;
	int flags              = -1;
	String name            = null;
	String company         = null;
	String serialNumber    = null;
	
	/*============================ Constructors ============================*/
			
	public CertificateReader(InputStream is) throws IOException{
		// parseStream can be overridden, so a subclass version runs here before that subclass's
		// own field initializers.
		parseStream(is);
	}

	/*============================ Public methods ============================*/
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public CertificateInfo toInfo(){
		return new CertificateInfo(offsetDays, month, day, year, flags, name, company, serialNumber, null);
	}

	/*============================ Helper methods ============================*/
	
	private final byte[] buffer = new byte[4];
	/**
	 * Reads four bytes into the shared buffer, and any read that does not return exactly 4 bytes
	 * throws. The word is XORed with position * 3, so position 25 gives 75, and then with
	 * 0x7FFFFFFF.
	 */
	int readInt(InputStream is, int position) throws IOException{
		if (is.read(buffer, 0, buffer.length) != 4) {
			throw new IOException("Unexpected EOF");
		}
		
		int retVal = ((buffer[0] & 0xff) << 24) + ((buffer[1] & 0xff) << 16) 
				+ ((buffer[2] & 0xff) << 8) + ((buffer[3] & 0xff) << 0);

		retVal ^= (position * 3);
		retVal ^= 0x7FFFFFFF;
		return permuteBits(retVal);
	}

	/**
	 * Works in place and returns the same array, with word k using position + k. The length must
	 * be a multiple of 4 or indexing runs past the end.
	 */
	byte[] decryptBytes(byte bytes[], int position){
		
		int keyMask = 0x7FFFFFFF;
		
		int i= 0;
		while(i < bytes.length){
			
			int readed = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) 
					+ ((bytes[i + 2] & 0xff) << 8) + ((bytes[i + 3] & 0xff) << 0);
			
			int res = readed ^ (position * 3);
			res = res ^ keyMask;
			res = permuteBits(res);
			
			bytes[i] = (byte)((res >>> 24) & 0xff);
			bytes[i + 1] = (byte)((res >>> 16) & 0xff);
			bytes[i + 2] = (byte)((res >>> 8) & 0xff);
			bytes[i + 3] = (byte)((res >>> 0) & 0xff);
			i+=4;

			position++;
		}
		
		return bytes;
	}
	
	long readLong(InputStream is, int position) throws IOException{
		long hi = readInt(is, position);
		long lo = readInt(is, position + 1);
		// lo is masked so that its sign bit does not spill into the high word.
		return (hi << 32) + (lo & 0xffffffffL);
	}
	
	void parseStream(InputStream is) throws IOException{
		
		// Each value is decoded with position equal to its byte offset divided by 4: the first
		// word is at byte 100, which is word 25.
		int position = 25;
		is.skip(100);

		//serial number size, read ahead of the serial number itself
		int size = readInt(is, position);
		// Rounds size + 2 up to a multiple of 4 and adds a whole word when it is already aligned,
		// so size 15 gives 20 and size 14 also gives 20.
		int paddedSize = size + 2 + ((4 - ((size + 2) % 4)));
		if(size > 94){
			throw new IllegalArgumentException("Illegal or old version certificate");
		}

		is.skip(36); position += 10;

		//read offsetDays field
		this.offsetDays = readInt(is, position);
		is.skip(40); position += 11;
		
		//read name
		int nameSize = readInt(is, position);
		// Same rounding without the two extra bytes: 10 gives 12, and 8 also gives 12.
		int nameSizePadded = nameSize  + ((4 - (nameSize  % 4)));
		if(nameSize > 100){
			throw new IllegalArgumentException("Illegal or old version certificate");
		}
		
		byte[] rawBytes = new byte[nameSizePadded];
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
		// Packs the low three bytes of one word above the top byte of the next word: 0x00AABBCC
		// followed by 0xDD000000 gives 0xAABBCCDD.
		this.flags = (((rawFlags >>> 16) & 0xff) << 24) + (((rawFlags >>> 8) & 0xff) << 16) + 
		(((rawFlags >>> 0) & 0xff) << 8) + (((readInt(is, position) >>> 24) & 0xff) << 0);
		
		is.skip(12);
		

		//read serial number
		rawBytes = new byte[paddedSize];
		is.read(rawBytes);
		position += 4;
		// The first two decoded bytes of the block are not part of the serial number, so the
		// string starts at offset 2.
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
		
		is.skip(140);
		
		// 37 words covers the first long's two words plus the 140 skipped bytes.
		readLong(is, position + 37);
		// The caller's stream is closed here.
		is.close();
	}
	
	/**
	 * Reverses the order of the eight 4-bit digits, so 0x12345678 becomes 0x87654321, and applying
	 * it twice gives back the input.
	 */
	private int permuteBits(int in){
		int[] quartets = new int [8];
		for(int i = 0; i < quartets.length; ++i){
			quartets[i] = in >>> (32 - ((i + 1) * 4));
			quartets[i] <<= 28;
			quartets[i] >>>= ((i * 4));
		}
		
		int A = 3;
		int retVal = quartets[0] >>> 28;
		for(int i = 1; i < 4; ++i){
			quartets[i] >>>= (32 - (A * 4));
			retVal |= quartets[i];
			A += 2;
		}
		
		A = 3;
		for(int i = 4; i < quartets.length; ++i){
			quartets[i] <<= ((i - A) * 4);
			retVal |= quartets[i];
			--A;
		}
		
		return retVal;
	}
	
}
