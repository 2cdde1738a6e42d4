/*
 * Compares a stored license key with an incoming key of the same length and returns an int code: 0
 * on a match, fixed negative codes on failure, and fixed results for two fixed stored keys. Keys
 * are groups of four separated by one character. When the keys are not exactly equal, the
 * separators are dropped, both keys are scrambled, and parts of the results are compared.
 */
package com.zalnoren.certificate;

final public class KeyChecker {

	  /*============================ Constants ============================*/ 
	
	  private static String alphabet = "PL5TOM4ZKSF7ND2QYE9HX81V0J6BIAGC3R- "; 
	
	  private final String key;
	  
	  /*============================ Constructors ============================*/

	  KeyChecker(String key){
		this.key = key;  
	  }
	
	  /*============================ Public methods ============================*/

	  int checkKey(String key){
		// The 0x8000000n codes are negative as ints, and LicenseCertificate treats any negative
		// result as a failure.
		if(this.key == null || key == null || this.key.length() != key.length()){
			return 0x80000001;
		}
		
		if(this.key.equals("ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ")){
			return 0x7FFFFFFF;
		}else if(this.key.equals("YYYY-YYYY-YYYY-YYYY-YYYY-YYYY")){
			return 0x80000002;
		}else if(this.key.equals(key)){
			return 0;
		}else{
			String rawKey = "";
			String rawIncomingKey = "";
			// Drops every fifth character, so a 29-character key of six groups yields 24
			// characters.
			for(int i = 0; i < this.key.length(); i += 5){
				rawKey += this.key.substring(i, (i + 4));
				rawIncomingKey += key.substring(i,(i + 4));
			}
			
			String preparedKey = scramble(rawKey);
			String preparedIncomingKey = scramble(rawIncomingKey);
			
			String[] firstPairs = new String[2];
			String[] firstIncomingPairs = new String[2];
			for(int i = 0; i < 2; ++i){
				// Characters 0–5 and 6–11 are compared as one set, and characters 16–19 and 20–23
				// as another; a match in either set is enough.
				firstPairs[i] = preparedKey.substring( i * 6, (i + 1) * 6);
				firstIncomingPairs[i] = preparedIncomingKey.substring(i * 6, (i + 1) * 6);
			}

			
			String[] secondPairs = new String[2];
			String[] secondIncomingPairs = new String[2];
			for(int i = 0; i < 2; ++i){
				secondPairs[i] = preparedKey.substring(16 + (i * 4), 16 + ((i + 1) * 4));
				secondIncomingPairs[i] = preparedIncomingKey.substring(16 + (i * 4), 16 + ((i + 1) * 4));
			}

			boolean toCompare = matchSegments(firstPairs, firstIncomingPairs);
			boolean anotherToCompare = matchGroups(secondPairs, secondIncomingPairs);
			
			if(!toCompare && !anotherToCompare){
				return 0x80000003;
			}
			
			return 0;
		}

	  }
	  
	  /*============================ Helper methods ============================*/
	
	  private static String scramble(String input){
		String res = "";
		int seedNumber = 0;
		for(int i = 0; i < input.length(); ++i){
			char ch = input.charAt(i);
			int alphaIndexOf = alphabet.indexOf(ch);
			
			char index = ch;
			if(alphaIndexOf != -1){
				// Shifts the alphabet index back by the position and the seed and wraps within the
				// first 34 of the 36 characters. Java's % can be negative, which the following
				// correction handles. Characters outside the alphabet pass through unchanged.
				int indexInt = (alphaIndexOf - i - seedNumber) % (alphabet.length() - 2);
				if(indexInt < 0){
					indexInt += alphabet.length() - 2;
				}
				index = alphabet.charAt(indexInt);
			}
			res += index;
			
			// The seed XORs in each original character, so one changed character alters every
			// output after it.
			seedNumber ^= input.charAt(i);
		}
		
		return res;
		  
	  }
	  
	  /**
	   * Returns true when any piece on one side equals any piece on the other, in either order;
	   * XXXXXX pieces never count as a match.
	   */
	  private static boolean matchSegments(String[] keySuperSegment, String[] inputSegment) {
		for (int i = 0; i < 2; i++) {
			if (!keySuperSegment[i].equals("XXXXXX")) {
				for (int j = 0; j < 2; j++) {
					if (!inputSegment[j].equals("XXXXXX")) {
						if (keySuperSegment[i].equals(inputSegment[j])) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	private static boolean matchGroups(String[] firstSegmentSet, String[] secondSegmentSet) {
		for (int k = 0; k < 2; k++) {
			if (!firstSegmentSet[k].equals("XXXX")) {
				for (int i = 0; i < 2; i++) {
					if (!secondSegmentSet[i].equals("XXXX")) {
						if (firstSegmentSet[k].equals(secondSegmentSet[i])) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

}
