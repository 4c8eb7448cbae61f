/*
 * Precomputes, for one character encoding, the encoded bytes an HTML filter works with: the two
 * template strings (header and optional footer), the "<h"/"tml" search patterns in both cases, the
 * ">" byte sequence, and padding buffers as long as the templates. The constructor encodes
 * everything once and stores it in public final fields, which callers read directly or through
 * getPaddingBytes. For plain "UTF-16" only sizes and zero padding are kept, and
 * getUTF16ByteSetByBOM later uses the provider to swap in the set for the byte order found in the
 * data. getAllSearchPatterns builds case variants of the opening of any other tag name.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.UnsupportedEncodingException;

/**
 * Contains byte sets relevant for a specific char enc:
 * inst and second script tag, end and start of html tag etc.
 */
public class CharEncByteSet 
{
	public static final String PADDING_CHAR = " ";
	/**
	 * The tag name is split into the prefix "<h" and the suffix "tml", each encoded in lower and
	 * upper case, so searches can match the two halves separately.
	 */
	public static final String PREFIX_PATT_LOWWER = "<h";
	public static final String PREFIX_PATT_UPPER = "<H";
	
	public static final String TML_UPPER = "TML";
	public static final String TML_LOWWER = "tml";	
	
	public static final String CLOSING_TAG_CHAR = ">";
	
	/**
	 * Used only by getUTF16ByteSetByBOM, to fetch the set for the encoding a byte order mark
	 * selects.
	 */
	private final IByteSetProvider m_charEncRef;
	
	/**
	 * True only when the charset name is exactly "UTF-16"; header, footer and both pattern arrays
	 * are then null.
	 */
	public final boolean m_emptyUTF16ByteSet;
	public final String m_charEnc;
	public final String[] m_charEncNamesPrefix;

	public final byte[] m_headerBytes;
	public final byte[] m_footerBytes;
	
	/**
	 * In the "UTF-16" branch this always includes the second template's length, even when
	 * initfooterBytes is false; otherwise it equals m_totalBytesNoFooter when no footer is built.
	 */
	public final int m_totalBytesWithFooter;
	public final int m_totalBytesNoFooter;
	
	public final byte[][] prefixSearchPatt;
	public final byte[][] suffixSearchPatt;
	
	public final byte[] closingTagCharBytes;
	
	/**
	 * Null when initfooterBytes is false, so getPaddingBytes(true) returns null in that case.
	 */
	public final byte[] m_padBytesWFooter;
	public final byte[] m_padBytesNoFooter;
	
	public CharEncByteSet(IByteSetProvider charEncRef, String charsetToCreate, String namePrefix, boolean initfooterBytes,
		String firstTplString, String secondTplString)
		throws UnsupportedEncodingException
	{
		// Wraps the single name prefix in a one-element array and delegates.
		this(charEncRef, charsetToCreate, new String[]{namePrefix}, initfooterBytes, firstTplString, secondTplString);
	}
	
	public CharEncByteSet(IByteSetProvider charEncRef, String charsetToCreate, String[] namePrefixs, boolean initfooterBytes,
		String firstTplString, String secondTplString)
		throws UnsupportedEncodingException
	{
		m_charEncRef = charEncRef;
		m_charEnc = charsetToCreate;
		m_charEncNamesPrefix = namePrefixs;
		// The match is exact, so "UTF-16LE" and "UTF-16BE" take the else branch and get real
		// encoded bytes.
		if (charsetToCreate.equals("UTF-16"))
		{
			// UTF-16 without byte order: no header, footer or search patterns,
			// only sizes (measured as UTF-16BE) and zero padding bytes
			m_emptyUTF16ByteSet = true;
			m_footerBytes = null;
			m_headerBytes = null;
			prefixSearchPatt = suffixSearchPatt = null;
			// Java's "UTF-16" encoder prepends a 2-byte byte order mark, so lengths are taken as
			// UTF-16BE to count only character bytes; for example, "ab" gives 4.
			m_totalBytesNoFooter = firstTplString.getBytes("UTF-16BE").length;
			m_totalBytesWithFooter = m_totalBytesNoFooter + 
				secondTplString.getBytes("UTF-16BE").length; 

			byte[] padCharBytes = new byte[]{0};
			m_padBytesNoFooter = getPaddingBytes(m_totalBytesNoFooter, padCharBytes);
			m_padBytesWFooter = initfooterBytes ?
					getPaddingBytes(m_totalBytesWithFooter, padCharBytes) : null;
		}
		else
		{
			m_emptyUTF16ByteSet = false;
			m_headerBytes = firstTplString.getBytes(charsetToCreate);
			m_totalBytesNoFooter = m_headerBytes.length;
			if (initfooterBytes)
			{
				m_footerBytes = secondTplString.getBytes(charsetToCreate);				
				m_totalBytesWithFooter = m_totalBytesNoFooter + m_footerBytes.length; 
			}
			else
			{
				m_footerBytes = null;
				m_totalBytesWithFooter = m_totalBytesNoFooter;
			}

			prefixSearchPatt = new byte[][]{PREFIX_PATT_LOWWER.getBytes(charsetToCreate),
				PREFIX_PATT_UPPER.getBytes(charsetToCreate)};
			suffixSearchPatt = new byte[][]{TML_LOWWER.getBytes(charsetToCreate), 
				TML_UPPER.getBytes(charsetToCreate)};				
	
			// The space is encoded in the target charset, so in UTF-16LE each pad unit is 2 bytes.
			byte[] padCharBytes = PADDING_CHAR.getBytes(charsetToCreate);
			m_padBytesNoFooter = getPaddingBytes(m_totalBytesNoFooter, padCharBytes);
			m_padBytesWFooter = initfooterBytes ?
					getPaddingBytes(m_totalBytesWithFooter, padCharBytes) : null;
		}
		
		closingTagCharBytes = CLOSING_TAG_CHAR.getBytes(charsetToCreate);
	}
	
	/**
	 * Returns the stored array itself, so every caller shares one buffer per set.
	 */
	public byte[] getPaddingBytes(boolean secondScriptIncluded)
	{
		return secondScriptIncluded ? m_padBytesWFooter : m_padBytesNoFooter; 
	}
	
	/**
	 * Repeats padCharBytes until len bytes are filled; for example, len 4 with the pad {0x20,
	 * 0x00} gives two copies.
	 */
	private static byte[] getPaddingBytes(int len, byte[] padCharBytes)
	{
		byte[] padBytes = new byte[len];
		for (int i = 0; i < len; i += padCharBytes.length)
			for (int j = 0; j < padCharBytes.length; j++)
				padBytes[i + j] = padCharBytes[j];
		
		return padBytes;
	}
	
	static final byte[] UTF_8_BOM = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	//unicode byte order marks
	static final byte[] LE_BOM = { (byte)0xff, (byte)0xfe }; //UTF-16LE
	static final byte[] BE_BOM = { (byte)0xfe, (byte)0xff }; //UTF-16BE
	
	/**
	 * Equals 2, the UTF-16 mark length; the 3-byte UTF-8 mark needs its own length check below.
	 */
	public static final int BOM_SIZE = LE_BOM.length;
	
	/**
	 * Maps a byte order mark at off to the provider's set for UTF-16LE, UTF-16BE or UTF-8. Returns
	 * null when no mark matches or bom holds fewer than BOM_SIZE bytes from off.
	 */
	public CharEncByteSet getUTF16ByteSetByBOM(byte[] bom, int off, boolean useParsing, FilterLogger log) 
	{
		// With fewer than 2 bytes after off, no mark can be compared, so null is returned.
		if(bom.length - off >= BOM_SIZE) 
		{
			if(Utils.byteArraysEquals(bom, off, BOM_SIZE, LE_BOM)) 
			{
				if (log.isFineEnabled())
					log.fine("logic", "CharEncByteSet", "using UTF-16LE as char enc");
				return m_charEncRef.getCharEncByteSet("UTF-16LE", useParsing);
			} 
			else if(Utils.byteArraysEquals(bom, off, BOM_SIZE, BE_BOM)) 
			{
				if (log.isFineEnabled())
					log.fine("logic", "CharEncByteSet", "using UTF-16BE as char enc");
				return m_charEncRef.getCharEncByteSet("UTF-16BE", useParsing);
			} 
			else if (bom.length - off >= UTF_8_BOM.length && Utils.byteArraysEquals(bom, off, UTF_8_BOM.length, UTF_8_BOM)) 
			{
				if (log.isFineEnabled())
					log.fine("logic", "CharEncByteSet", "using UTF-8 as char enc");
				return m_charEncRef.getCharEncByteSet("UTF-8", useParsing);						
			}
			else 
			{
				if (log.isFineEnabled())
					log.fine("logic", "CharEncByteSet", "Unrecognized UTF-16 BOM  (" +
						Integer.toHexString(bom[off]) + " " + Integer.toHexString(bom[off + 1]) + ")");
				return null;
			}
		}
		else
		{
			if (log.isFineEnabled())
				log.fine("logic", "CharEncByteSet", "Char enc is UTF-16, but buffer size is smaller then BOM size (" + BOM_SIZE + ")");
			return null;
		}
	}
	
	/**
	 * 	Returns the byte order mark length of the charset:
	 *	UTF-16 and UTF16 = 2 bytes, UTF-8 and UTF8 = 3 bytes, otherwise 0.	
	 */
	public static int getUnicodeBomLength(String charset) 
	{
		// The check uses startsWith, so "UTF-16", "UTF-16LE" and "UTF-16BE" all give 2; a null
		// charset falls through to 0.
		if(charset != null && (charset.startsWith("UTF-16") ||
			charset.startsWith("UTF16"))) 
		{
			return 2;
		} 
		else if("UTF-8".equals(charset) || "UTF8".equals(charset)) 
		{
			return 3;
		} 
		else
			return 0;
	}
	
	public byte[] getBytesByCharEnc(String str) throws  UnsupportedEncodingException
	{
		return str.getBytes(m_charEnc);
	}
	
	/**
	 * Splits tagNameStr at its first letter and encodes case variants: "html" gives the prefix
	 * "<h" and the suffix "tml", and "!DOCTYPE" gives "<!D" and "OCTYPE". Returns {byte[][]
	 * prefixes, byte[][] suffixes} as Object[], so callers must cast, or null if the encoding is
	 * unsupported.
	 */
	public Object[] getAllSearchPatterns(String tagNameStr) 
	{
		String prefix = "";
		String suffix = "";
	     // the prefix is "<" plus everything up to the first letter,
	     // the suffix is the rest of the tag name
	     for (int i = 0; i < tagNameStr.length(); i++)
	     {
	          if (!Character.isLetter(tagNameStr.charAt(i)))
	               continue;
	            
	          prefix = "<" + tagNameStr.substring(0, i + 1);
	          if (i + 1 < tagNameStr.length())
	          {
	               suffix = tagNameStr.substring(i + 1);
	          }
	          break;
	     }
	     // in case there are no letters at all

	     if (prefix.length() == 0) {
	          // A name with no letters, such as "123", is used as the prefix without a leading
	          // "<", and the suffix stays empty.
	          prefix = tagNameStr;
	     }

		byte pPatterns[][];
		byte sPatterns[][];
		
		try
		{
			pPatterns = new byte[][] { getBytesByCharEnc(prefix.toLowerCase()),
	              getBytesByCharEnc(prefix.toUpperCase()) };
	
			// A suffix that is all one case, or has no cased letters, gets two patterns; a mixed
			// one such as "tMl" gets three: as given, lower and upper.
			if (suffix.equals(suffix.toLowerCase()) || // already lower
	              suffix.equals(suffix.toUpperCase())) // already upper
			{
				sPatterns = new byte[][] { getBytesByCharEnc(suffix.toLowerCase()),
						getBytesByCharEnc(suffix.toUpperCase()) };
			}
			else
	        sPatterns = new byte[][] { getBytesByCharEnc(suffix),
		              getBytesByCharEnc(suffix.toLowerCase()),
		              getBytesByCharEnc(suffix.toUpperCase()) };
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}

	     /*
			store in a two item array:
			out[0] = prefix patterns
			out[1] = suffix patterns
	     */
     	return new Object[] {pPatterns, sPatterns};
	}
}
