/*
 * Decodes percent escapes in URL text. %uXXXX becomes one char, and runs of %XX are gathered into
 * bytes and decoded strictly in the given charset. An escape that cannot be decoded, or that
 * yields a character illegalChar rejects, is left as literal text. An unexpected failure returns
 * the input unchanged.
 */
package com.sydalia.ifweb.Shared.servlet;

public class StringUtil {
	
	private final static String EMPTY_STRING = "";

	
	public static final String encodeWebEscape(String str) {
		return encodeWebEscape(str, "UTF-8");
	}
	
	public static final String encodeWebEscape(String str, String charsetName) {
		try {        
			int pos0 = 0;
			int pos1 = 0;
			// ret collects the output; pos0 marks the start of literal text not yet copied, and
			// pos1 the current '%'.
			StringBuffer ret = new StringBuffer(str.length());
			StringBuffer toConvert = new StringBuffer(str.length());

			int startConvert = 0;
			while ((pos1 = str.indexOf("%", pos1)) >= 0) {
				try {
					ret.append(str.substring(pos0, pos1));
					// Reading past the end throws and reaches the inner catch, so a trailing "%"
					// or "%4" stays literal.
					char c = str.charAt(pos1 + 1);
					if (c == 'u') {
						// The four chars after "%u" are read as hex, so "%u00e9" becomes 'é' and
						// pos1 skips all six chars.
						String num = str.substring(pos1 + 2, pos1 + 6);
						try { 
							int numVal = Integer.parseInt(num, 16);
							char newChar = (char)numVal;
							// Only the '%' is emitted and the scan resumes after it, so the rest
							// of the escape ("u0001" in "%u0001") is copied as plain text.
							if (illegalChar(newChar)) {
								ret.append(str.charAt(pos1));
								pos1++;
							} else {
								ret.append(newChar);
								pos1 = pos1 + 6;
							}   
						} catch (NumberFormatException nfe) {
							ret.append(str.charAt(pos1));
							pos1++;
						}
					} else if (!validHexaChar(c) || !validHexaChar(str.charAt(pos1 + 2))) {
			            ret.append(str.charAt(pos1));
			            pos1++;
					} else {
		               startConvert = pos1;            
			            // Consecutive %XX triples are gathered so that multi-byte sequences decode
			            // together, e.g. "%C3%A9" decodes to "é" in UTF-8.
			            do {
			                pos1 += 3;
			            } while (pos1 + 2 < str.length() && str.charAt(pos1) == '%' && str.charAt(pos1 + 1) != 'u' && validHexaChar(str.charAt(pos1 + 1)) && validHexaChar(str.charAt(pos1 + 2)));

			            toConvert.append(str.substring(startConvert, pos1));
			            if (toConvert.length() != 0) {       			
			                try {    				
			                    ret.append(getURLasUTF(toConvert, charsetName));
			                } catch (Exception ex) {
			                    // When decoding fails, only the first triple is kept literally and
			                    // pos1 rewinds to just after it, so the rest is retried. For
			                    // example, with "%C3%41" the pair is malformed, "%C3" stays
			                    // literal, and "%41" then becomes "A".
			                    ret.append(toConvert.substring(0,3));
			                    pos1 = pos1 - toConvert.length() + 3;                
			                }            
			                toConvert.delete(0,toConvert.length());
			            }
					}
		            pos0 = pos1;
				} catch (Exception ee) {
					// Malformed escape: keep the '%' as is and go on
					ret.append(str.charAt(pos1));
					pos1++;
					pos0 = pos1;
				}
			}
			ret.append(str.substring(pos0,str.length()));
			return ret.toString();
		} catch (Exception e) {
			// A null input throws inside the try and comes back as null.
			return str;
		}
    }
	
	public static String getURLasUTF(StringBuffer convert, String charsetName) throws java.nio.charset.CharacterCodingException {
        
        String ret = null;        
        // Each triple yields at most three bytes, so a buffer the length of the text always
        // suffices.
        byte[] byteArray = new byte[convert.length()];
        int i = 0;
        int pos1 = 0;
        while ((pos1 = convert.indexOf("%",pos1)) >= 0) {
            String num = convert.substring(pos1 + 1, pos1 + 3);
            int numVal = Integer.parseInt(num, 16);
            char newChar = (char) numVal;
            // Control bytes and 0x7F are copied into the byte stream as the three characters '%'
            // plus hex, so they appear literally in the decoded text.
            if (illegalChar(newChar)) {
                byteArray[i] = (byte) '%';
                byteArray[i + 1] = (byte) convert.charAt(pos1 + 1);
                byteArray[i + 2] = (byte) convert.charAt(pos1 + 2);
                i = i + 3;
            } else {            
                byteArray[i] = (byte) numVal;
                i = i + 1;        
            }
            pos1 = pos1 + 3;
        }
        java.nio.charset.CharsetDecoder dec = java.nio.charset.Charset.forName(charsetName).newDecoder();
        // REPORT makes bad or unmappable bytes throw rather than being substituted, which triggers
        // the caller's fallback.
        dec.onMalformedInput(java.nio.charset.CodingErrorAction.REPORT);
        dec.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT);    
        ret = dec.decode(java.nio.ByteBuffer.wrap(byteArray, 0, i)).toString();         
        // An empty decode is also treated as failure.
        if (ret.length()==0) throw new java.nio.charset.CharacterCodingException();      
        return ret;
    }

    
    public static boolean validHexaChar(char c) {
        // Character.isDigit also accepts non-ASCII Unicode digits.
        if (Character.isDigit(c))
            return true;
        if (c >= 'a' && c <= 'f')
            return true;
        if (c >= 'A' && c <= 'F')
            return true;
        return false;
    }
    
    public static boolean validHexaString(String hexStr) {
        for (int i=0; i<hexStr.length(); i++) {	
            if (!validHexaChar(hexStr.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    public static final boolean illegalChar(char c) {
        // Rejects C0 controls except tab, LF and CR, DEL, surrogates, and U+FFFE/U+FFFF.
        if (((c <= 31) && (c != 9) && (c != 10) && (c != 13)) || 
        	(c == (char) 0x7F) || ((c >= (char) 0xD800) && (c <= (char) 0xDFFF)) || (c >= (char) 0xFFFE))
        {
        	return true;
        }
        return false;
    }
   
}
