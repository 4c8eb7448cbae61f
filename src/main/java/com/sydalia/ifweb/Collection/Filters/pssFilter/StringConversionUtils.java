package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.ByteArrayOutputStream;

public final class StringConversionUtils 
{
	public static String getDefaultEncoding()
	{
		return System.getProperty("file.encoding");	
	}
	/**
	 * Rewrites the string as follows: ASCII is kept, characters above 127 become %uXXXX in
	 * lowercase hex, %uXXXX is kept, and runs of high %XX bytes are decoded and re-escaped.
	 * Returns the length of sbResult, or -1 on an undefined character, U+FFFD or an exception;
	 * partial output may remain in sbResult.
	 */
	public static int convertStringToUTF16(String sOrigStr, StringBuffer sbResult, String sEncoding) 
	{		
		int nOrigLen = sOrigStr.length();
		char c;		// current character
		int pos = 0;
			
		try {	
				// '%' could be either escape sequence or regular char
			while(pos < nOrigLen) {
				c = sOrigStr.charAt(pos);
				
				// check that char is a valid Unicode
				if(false == Character.isDefined(c) || '\uFFFD' == c)	
					return -1;
					
				if (c <= 127) {
					if(c == '%') {	
						
						// Needs a character after the six, so a %uXXXX at the very end takes the
						// %XX branch instead.
						if(pos +6 < nOrigLen && sOrigStr.charAt(pos+1) == 'u')	{	// UCS-2 handling	
							
							// append %uXXXX sequence as is
							sbResult.append(sOrigStr.substring(pos, pos +6));
							pos += 6;		
						}
						else {	 		
							if (pos +2 < nOrigLen)	{	// UTF-8 handling	
								pos = escapedStringToEscapedUTF16(sOrigStr,  pos, nOrigLen, sbResult, sEncoding);	
							}
							else {
								// incomplete escape sequence at the end, kept as is
								sbResult.append(sOrigStr.substring(pos));
								break;
							}
						}				
					}
					else {			// regular character
						sbResult.append(c);
						pos++;
					}
				}
				else {		// Unicode character
					sbResult.append("%u");		
					// Always four digits, for example 0xE9 becomes %u00e9.
					sbResult.append(toHexCharArray(c));
					
					pos++;				
				}
            }			// end of while(pos < nOrigLen)
			
        }
        catch (Exception ex)
        {		
        	if (Utils.bDebug)
    			Utils.log("info", "Conversion exception in convertStringToUTF16 : " + ex);	
            return -1;
        }
			
		return sbResult.length();		
	}

	/**
	 * Consumes a run of %XX bytes of 0x80 or more and decodes it as UTF-8, then as sOtherEncoding,
	 * and falls back to the raw text. A %XX below 0x80 or with non-hex digits ends the run and is
	 * copied as is. Returns the position after the consumed text.
	 */
	public static int escapedStringToEscapedUTF16(String sOrigStr, int pos, int origLen, StringBuffer sbResult, String sOtherEncoding) 
	{	
		ByteArrayOutputStream baos = new ByteArrayOutputStream(origLen);		
		
		int nSpecialSequencePos = -1;	// position of a %XX sequence that is not decoded, -1 if none
		int nOrigPos = pos;
					
		try {
			char c1;		// character holding the first hexa digit		
			char c2;		// character holding the second hexa digit
			
		    while (pos +2 < origLen && (sOrigStr.charAt(pos) == '%')) 
			{              								//	%XX format detected
				c1 = sOrigStr.charAt(pos+1);		// get 2 hexa chars
				c2 = sOrigStr.charAt(pos+2);		
		
	
				if(validHexaChar(c1) && validHexaChar(c2)) {
				      	
					//	valid hexa format detected
					int i1 = Character.digit(c1, 16);		
					int i2 = Character.digit(c2, 16);		
					int numVal = (i1 << 4) + i2;	
						
					// Values below 0x80 are ASCII, so the escape is copied rather than decoded.
					if(numVal <= 0x7f)  {	// %XX is valid character that does NOT need to be encoded.
		  				nSpecialSequencePos = pos;
						break;				
					}
					else {
							// add the byte to the output buffer
						baos.write(numVal);
				
						pos += 3;
					}		
				}
				else {
					nSpecialSequencePos = pos;
					break;	
				}			       	
		    }		// end of while (pos +2 < origLen && (sOrigStr.charAt(pos) == '%'))  	
		
			int nUTF16Len = 0;
			
			// if byte array is not empty, try to decode it
			if(0 != baos.size()) {
	           	// try UTF-8	
	            int currLen = sbResult.length();
	            nUTF16Len = convertStringToUTF16(baos.toString("UTF-8"), sbResult, sOtherEncoding);
				// -1 here means the decoded text holds U+FFFD or an undefined character, which
				// malformed UTF-8 bytes decode to.
				if(-1 == nUTF16Len) {
						// try sOtherEncoding
					sbResult.setLength(currLen);
	                nUTF16Len = convertStringToUTF16(baos.toString(sOtherEncoding), sbResult, sOtherEncoding);
					if(-1 == nUTF16Len) {
							// error - could not determine the charset
						sbResult.setLength(currLen);
	                    sbResult.append(sOrigStr.substring(nOrigPos, pos));		// append original portion of sequence		
					}
				}    
			}
							
			// Copies the escape that stopped the run and skips it, so the caller resumes after it.
			if(-1 != nSpecialSequencePos && nSpecialSequencePos +2 < origLen) {
				sbResult.append(sOrigStr.substring(nSpecialSequencePos, nSpecialSequencePos+3));
				pos += 3;
			}						
        }	// end of try
		catch (Exception ex)
        {		
        	if (Utils.bDebug)
    			Utils.log("info", "Conversion exception in escapedStringToEscapedUTF16 : " + ex);	
        }
		return pos;
	}

	/**
	 * Writes hex digits right to left into a preset "0000", so 0x4e2d gives "4e2d" and 0xe9 gives
	 * "00e9". Values up to 0xFFFF fit, which covers every char.
	 */
	private static char[] toHexCharArray(int num) { 
	    char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7',   
	                     '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };   
		int charPos = 4; 
		int mask = 15; 
		
		char[] buf = new char[4];
		buf[0] = '0';
		buf[1] = '0';
		buf[2] = '0';
		buf[3] = '0';	// preset 0000

			do { 					
				buf[--charPos] = digits[num & mask]; 
				num >>>= 4; 		
			} while (num != 0);	 	
			
		return buf;	 	
	} 
	
	public static boolean validHexaChar(char c)
	{
		if (c >= '0' && c <= '9')
			return true;
		if (c >= 'A' && c <= 'F')
			return true;
		if (c >= 'a' && c <= 'f')
			return true;
			
		return false;	
	}
}
