/*
 * Static helpers for a servlet filter that instruments HTTP responses: gzip and raw-deflate
 * compression and decompression of bodies, a quick check of whether a byte buffer starts like an
 * HTML document, and a byte-level search for where a script should be inserted, plus string, file,
 * checksum, IP, request-header and class-path helpers. The insertion search can treat the tail of
 * an earlier chunk (text1) and the current chunk (text2) as one stream, relying on the startsWith
 * overloads to match across that boundary and on findClosingTagCharIndex to step past a tag.
 * isHtmlFastCheck uses getUnicodeCharsetByBOM to pick a charset and skip the BOM before decoding.
 * The class has no fields, so every method works only on its arguments.
 */
package com.sydalia.ifweb.instrumentation.filters;

import com.sydalia.ifweb.Shared.BaseConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class Utils
{
    /**
     * Puts "<br/>" before each newline and keeps the newline itself; it goes through strReplace,
     * so an empty NEW_LINE_STR would make it throw.
     */
    public static String newLineToBR(String errorStr)
    {
        errorStr = Utils.strReplace(errorStr, Constants.NEW_LINE_STR, "<br/>" + Constants.NEW_LINE_STR);
        return errorStr;
    }

    /**
     * Escapes the angle brackets so the node shows as literal text in an HTML page, e.g. "head"
     * gives "&lt;head&gt;".
     */
    public static String getStrAsNode(String nodeName)
    {
        return "&lt;" + nodeName + "&gt;";
    }

    /**
     * Decompresses raw deflate data, with no zlib header or checksum because of Inflater(true),
     * which is the format deflateData writes.
     */
    public static byte[] inflateData(byte[] htmlData) throws IOException
    {
        InflaterInputStream infInputStream = null;
        ByteArrayOutputStream byteOut = null;
        Inflater inf = new Inflater(true);
        try
        {
            infInputStream = new InflaterInputStream(new ByteArrayInputStream(htmlData), inf, Constants.GZIP_READ_ZIP_BUF_SIZE);
            // Shifting left by n multiplies the input length by 2^n; this only sizes the first
            // allocation, since ByteArrayOutputStream grows as needed.
            int guessedUncompressedLength = htmlData.length << Constants.GZIP_COMPRATION_RATIO_SHIFT_LEFT;
            byteOut = new ByteArrayOutputStream(guessedUncompressedLength);
            // For empty input the guessed length is 0, so buf is empty, read returns 0, the loop
            // never runs and an empty array is returned.
            byte[] buf = new byte[Math.min(guessedUncompressedLength, Constants.GZIP_READ_UNZIP_BUF_SIZE)];
            int len;
            while ((len = infInputStream.read(buf)) > 0)
                byteOut.write(buf, 0, len);
        } finally
        {
            // An Inflater passed to InflaterInputStream is not ended by close(), so it is ended
            // here to free its native memory even when reading failed.
            inf.end();
            if (null != infInputStream)
            {
                infInputStream.close();
            }
            if (null != byteOut)
            {
                byteOut.close();
            }
        }
        // Reading the bytes after close() is fine because closing a ByteArrayOutputStream has no
        // effect on its contents.
        return byteOut.toByteArray();
    }

    /**
     * Unlike inflateData, this expects a full gzip member; GZIPInputStream reads the header in its
     * constructor, so empty or non-gzip input throws IOException, and the trailer CRC is checked
     * at end of stream.
     */
    public static byte[] unzipData(byte[] htmlData) throws IOException
    {
        GZIPInputStream gzipInputStream = null;
        ByteArrayOutputStream byteOut = null;
        try
        {
            gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(htmlData), Constants.GZIP_READ_ZIP_BUF_SIZE);
            int guessedUncompressedLength = htmlData.length << Constants.GZIP_COMPRATION_RATIO_SHIFT_LEFT;
            byteOut = new ByteArrayOutputStream(guessedUncompressedLength);
            byte[] buf = new byte[Math.min(guessedUncompressedLength, Constants.GZIP_READ_UNZIP_BUF_SIZE)];
            int len;
            while ((len = gzipInputStream.read(buf)) > 0)
                byteOut.write(buf, 0, len);
        } finally
        {
            if (null != gzipInputStream)
            {
                gzipInputStream.close();
            }
            if (null != byteOut)
            {
                byteOut.close();
            }
        }
        return byteOut.toByteArray();
    }

    public static long convertIPStrToLong(String ipStr)
    {
        if (null == ipStr)
        {
            return -1;
        }

        long ul = 0;
        int octet = 0;

        int endIndex = ipStr.length();
        for (int i = 0; i < endIndex; i++)
        {
            char ch = ipStr.charAt(i);
            if ('0' <= ch && ch <= '9')
            {
                octet = (octet * 10) + (ch - '0');
            } else if (ch == '.')
            {
                ul = (ul << 8) + octet;
                octet = 0;
            } else
            {
                throw new IllegalArgumentException("Illegal IP string: '" + ipStr + "', illegal character at index " + i);
            }

        }
        return (ul << 8) + octet;
    }

    public static String convertIPLongToString(long ip)
    {
        StringBuffer ipStr = new StringBuffer();

        for (int i = 0; i < 4; i++)
        {
            long octet = ip & 0xFF; // take last 8 bits of ip
            ip = ip >> 8; // shr 8
            // Each octet goes in front, preceded by a dot inserted just before it, so the lowest
            // octet taken first ends up last, with a trailing dot after it: "10.0.0.1.".
            ipStr.insert(0, ".").insert(0, octet);
        }
        // Removes the trailing dot added in the first pass.
        ipStr.setLength(ipStr.length() - 1);
        return ipStr.toString();
    }

    /**
     * Reads the whole file into memory and decodes it with the platform default charset.
     */
    public static String readFileToString(String name) throws IOException
    {
        RandomAccessFile raf = null;
        String fileContent = null;

        try
        {
            raf = new RandomAccessFile(name, "r");
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            fileContent = new String(data);

            if (null == fileContent)
            {
                throw new IOException("The file " + name + " is empty");
            }

        } finally
        {
            // Close failures are only printed to stderr, so they never replace the read result or
            // an exception already thrown.
            if (null != raf)
            {
                try
                {
                    raf.close();
                } catch (IOException ioe)
                {
                    System.err.println("Error closing file");
                    ioe.printStackTrace(System.err);
                }
            }
        }
        return fileContent;
    }

    /**
     * Same as the one-argument version but decodes with charEnc; an unknown charset name throws
     * UnsupportedEncodingException, an IOException, after the file was read, and the finally still
     * closes it.
     */
    public static String readFileToString(String name, String charEnc) throws IOException
    {
        RandomAccessFile raf = null;
        String fileContent = null;

        try
        {
            raf = new RandomAccessFile(name, "r");
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            fileContent = new String(data, charEnc);
        } finally
        {
            if (null != raf)
            {
                try
                {
                    raf.close();
                } catch (IOException ioe)
                {
                    System.err.println("Error closing file");
                    ioe.printStackTrace(System.err);
                }
            }
        }
        return fileContent;
    }

    /**
     * Literal, non-regex replacement of every non-overlapping match, scanning left to right, and
     * inserted text is never scanned again, e.g. ("aaa", "aa", "b") gives "ba". Null arguments
     * throw NullPointerException.
     */
    public static String strReplace(String aInput, String aOldPattern, String aNewPattern)
    {
        // An empty pattern would match at startIdx on every pass without advancing it, looping
        // forever, so it is rejected.
        if (aOldPattern.equals(""))
        {
            throw new IllegalArgumentException("Old pattern must have content.");
        }
        StringBuffer result = new StringBuffer();
        // startIdx and idxOld delimit various chunks of aInput; these
        // chunks always end where aOldPattern begins
        int startIdx = 0;
        int idxOld = 0;
        while ((idxOld = aInput.indexOf(aOldPattern, startIdx)) >= 0)
        {
            // grab a part of aInput which does not include aOldPattern
            result.append(aInput.substring(startIdx, idxOld));
            // add aNewPattern to take place of aOldPattern
            result.append(aNewPattern);
            // reset the startIdx to just after the current match, to see
            // if there are any further matches
            startIdx = idxOld + aOldPattern.length();
        }
        // the final chunk will go to the end of aInput
        result.append(aInput.substring(startIdx));
        return result.toString();
    }

    /**
     * Any failure to resolve the local host, checked or not, yields "Unknown" instead of an
     * exception.
     */
    public static String getComputerName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e)
        {
            return "Unknown";
        }
    }

    /**
     * Returns the full printed stack trace, including causes, as text in the platform default
     * encoding.
     */
    public static String exceptionToString(Throwable ex)
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bs);
        ex.printStackTrace(ps);
        return bs.toString();
    }

    /**
     * Exact match against any element; a null element never matches.
     */
    public static boolean doesStringArrayContainsStr(String str, String[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (str.equals(array[i]))
            {
                return true;
            }

        }
        return false;
    }

    /**
     * True when str starts with any element, so an empty element in the array matches every str.
     */
    public static boolean doesStringArrayContainsStrPrefix(String str, String[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (str.startsWith(array[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Suffix version of the prefix check; an empty element also matches everything.
     */
    public static boolean doesStringArrayContainsStrSuffix(String str, String[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (str.endsWith(array[i]))
            {
                return true;
            }

        }
        return false;
    }

    /**
     * False for directories as well as for missing paths.
     */
    public static boolean isFileExist(File file)
    {
        return (file.exists() && file.isFile());
    }

    public static String objectArrayToString(Object[] strings)
    {
        return objectArrayToString(strings, ", ");
    }

    /**
     * A null array gives "" rather than "[]"; elements are appended through
     * StringBuffer.append(Object), so nulls show as "null", e.g. {"a", null} gives "[a, null]".
     */
    public static String objectArrayToString(Object[] strings, String seperator)
    {
        if (null == strings)
        {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < strings.length; i++)
        {
            if (i != 0)
            {
                sb.append(seperator);
            }
            sb.append(strings[i]);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Compares b1[off1 .. off1+len1) with all of b2; differing lengths return false at once, and
     * the caller must keep off1+len1 within b1.
     */
    public static boolean byteArraysEquals(byte[] b1, int off1, int len1, byte[] b2)
    {
        if (len1 != b2.length)
        {
            return false;
        }
        for (int i = 0; i < len1; i++)
        {
            if (b1[i + off1] != b2[i])
            {
                return false;
            }
        }
        return true;
    }

    public static String byteArrayToStr(byte[] b)
    {
        return byteArrayToStr(b, 0, b.length);
    }

    /**
     * Hex dump with two lowercase digits and a space per byte; the end is clamped to b.length, so
     * an over-long len is tolerated.
     */
    public static String byteArrayToStr(byte[] b, int off, int len)
    {
        String numStr;
        StringBuffer sb = new StringBuffer(b.length << 2);
        int endIndex = Math.min(off + len, b.length);
        for (int i = off; i < endIndex; i++)
        {
            // A negative byte is sign-extended, e.g. (byte)0xF0 gives "fffffff0", and the last two
            // characters "f0" are kept; 0x05 gives "5", padded to "05".
            numStr = Integer.toHexString(b[i]);
            if (numStr.length() == 1)
            {
                numStr = "0" + numStr;
            } else if (numStr.length() > 1)
            {
                numStr = numStr.substring(numStr.length() - 2);
            }
            sb.append(numStr + " ");
        }
        return sb.toString();
    }

    /**
     * Drains the Enumeration into a new list, keeping its order; the Enumeration is used up
     * afterwards.
     */
    public static ArrayList list(Enumeration e)
    {
        ArrayList l = new ArrayList();
        while (e.hasMoreElements())
        {
            l.add(e.nextElement());
        }
        return l;
    }

    public static boolean isValidBool(String str)
    {
        // Case-insensitive, so "TRUE" is valid; null gives false because equalsIgnoreCase(null) is
        // false.
        return ("false".equalsIgnoreCase(str) || "true".equalsIgnoreCase(str)) ? true : false;
    }

    /**
     * Every char, not only markup chars, becomes a decimal character reference: "A<" gives
     * "&#65;&#60;". A surrogate pair gives two references.
     */
    public static String escapeStr(String str)
    {
        // Returns the four-character text "null" instead of throwing.
        if (null == str)
        {
            return "null";
        }

        char[] chars = str.toCharArray();
        StringBuffer sb = new StringBuffer(str.length() * 5);
        for (int i = 0; i < chars.length; i++)
        {
            sb.append("&#" + String.valueOf((int) chars[i]) + ";");
        }

        return sb.toString();
    }

    /**
     * Writes a complete gzip member (header, deflate data, CRC and size trailer) that unzipData
     * can read back.
     */
    public static byte[] zipData(byte[] htmlData) throws IOException
    {
        ByteArrayOutputStream byteArr = new ByteArrayOutputStream(htmlData.length << 4);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArr);
        gzipOutputStream.write(htmlData);
        // close() finishes the deflater and writes the trailer; reading the bytes before it would
        // give truncated output.
        gzipOutputStream.close();
        byteArr.close();
        return byteArr.toByteArray();
    }

    /**
     * Writes raw deflate with no zlib header or checksum because of the nowrap flag, the format
     * inflateData reads.
     */
    public static byte[] deflateData(byte[] htmlData) throws IOException
    {
        ByteArrayOutputStream byteArr = new ByteArrayOutputStream(htmlData.length << 4);
        Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        DeflaterOutputStream defOutputStream = new DeflaterOutputStream(byteArr, def);
        try
        {
            defOutputStream.write(htmlData);
        } finally
        {
            try
            {
                // Closing finishes the last deflate block; errors while closing are ignored, and
                // the bytes collected so far are still returned.
                defOutputStream.close();
                byteArr.close();
            } catch (IOException ex)
            {
                // ignore this errors
            }
            // DeflaterOutputStream does not end a Deflater it was given, so it is ended here to
            // free native memory.
            def.end();
        }
        return byteArr.toByteArray();
    }

    /**
     * CRC-32 of the whole file, read into memory; any failure is printed and gives -1, which a
     * CRC32 value, always between 0 and 2^32-1, can never be.
     */
    public static long crcFile(String filename)
    {
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(filename, "r");
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);

            CRC32 crc = new CRC32();
            crc.reset();
            crc.update(data);
            return crc.getValue();
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return -1;
        } finally
        {
            if (null != raf)
            {
                try
                {
                    raf.close();
                } catch (IOException ioe)
                {
                    // ignore close errors
                }
            }
        }
    }

    /**
     * Same as crcFile but with Adler-32; -1 again marks any failure.
     */
    public static long adler32File(String filename)
    {
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(filename, "r");
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            Adler32 adler32 = new Adler32();
            adler32.reset();
            adler32.update(data);
            return adler32.getValue();
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return -1;
        } finally
        {
            if (null != raf)
            {
                try
                {
                    raf.close();
                } catch (IOException ioe)
                {
                    // ignore close errors
                }
            }
        }
    }

    /**
     * Creates or overwrites the file with the given bytes, closing it even when the write fails.
     */
    public static void saveToFile(byte[] htmlData, String fileName) throws IOException
    {
        FileOutputStream fo = null;
        try
        {
            fo = new FileOutputStream(fileName);
            fo.write(htmlData);
            fo.flush();
        } finally
        {
            if (fo != null)
                fo.close();
        }
    }

    public static byte[] readFile(String filename) throws IOException
    {
        File f = new File(filename);

        return readFile(f);
    }

    /**
     * Checks for existence first so a missing file gets a message naming its absolute path.
     */
    public static byte[] readFile(File f) throws IOException
    {
        if (!f.exists())
        {
            throw new IOException("File '" + f.getAbsolutePath() + "' does not exist");
        }

        FileInputStream in = null;

        try
        {
            in = new FileInputStream(f);

            int fileSize = (int) f.length();
            byte[] fileBuf = new byte[fileSize];

            // Uses a single read call and fails if it returns fewer bytes than the length; an
            // empty file reads 0 of 0 bytes and gives an empty array.
            int readBytes = in.read(fileBuf);
            if (readBytes < fileSize)
            {
                throw new IOException("Unable to read all of the file '" + f.getAbsolutePath()
                        + "', read only " + readBytes + " out of " + fileSize + " bytes");
            }

            return fileBuf;
        } finally
        {
            if (in != null)
                in.close();
        }

    }

    /**
     * Decodes at most the first 100 characters of buf and looks at the leading markup, following
     * each step below. It returns false only when the text clearly isn't HTML, and true both for
     * HTML and whenever it can't decide, including on any unexpected exception. log must not be
     * null.
     */
    public static boolean isHtmlFastCheck(byte[] buf, int len, String charset, FilterLogger log, String uri)
    {
        try
        {
            String unicodeCharset = getUnicodeCharsetByBOM(buf, len);
            if (unicodeCharset != null)
            {
                // A BOM overrides the charset passed in.
                charset = unicodeCharset;
                if (log.isFineEnabled())
                    log.fine("logic", "isHtmlFastCheck", "found unicode BOM of "
                                                         + unicodeCharset + ". Using it.");
            }
            final int NUM_CHARS = 100;
            char[] chars = new char[NUM_CHARS];
            int charCount, i;
            int offset = 0;
            if (unicodeCharset != null)
            {
                // Skips the BOM bytes so the decoder does not return the BOM as a character.
                offset = CharEncByteSet.getUnicodeBomLength(charset);
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(buf, offset, len - offset);
            InputStreamReader isr;

            try
            {
                isr = new InputStreamReader(bais, charset);
            } catch (UnsupportedEncodingException e)
            {
                if (log.isFineEnabled())
                    log.fine("logic", "isHtmlFastCheck", "Invalid encoding '" + charset + "'"
                                                         + " , can't validate HTML " + uri);
                return false;
            }

            try
            {
                // A single read may return fewer than 100 characters; only those are examined. -1
                // means nothing was left after the BOM or the read failed.
                charCount = isr.read(chars);
            } catch (IOException E)
            {
                charCount = -1;
            }

            if (charCount == -1)
            {
                if (log.isFineEnabled())
                    log.fine("logic", "isHtmlFastCheck", "buffer is empty, can't validate HTML " + uri);
                return false;
            }

            // Skips leading whitespace; i stops at the first other character.
            for (i = 0; i < charCount; i++)
            {
                if (!Character.isWhitespace(chars[i]))
                    break;
            }
            if (i == charCount)
            {
                if (log.isFineEnabled())
                    log.fine("logic", "isHtmlFastCheck",
                        "buffer full of whitespaces, can't decide if valid HTML. Assuming it is. " + uri);
                return true;
            }
            // Lowercased so every tag comparison below ignores case.
            String str = String.valueOf(chars, i, charCount - i).toLowerCase();
            if (!str.startsWith("<"))
            {
                if (log.isFineEnabled())
                    log.fine("logic", "isHtmlFastCheck",
                        "File doesn't start with '<', probably not a valid HTML. Aborting check. "
                            + uri);
                return false;
            }
            int strLen = str.length();
            // Five characters or fewer can't hold "<html>", so the text is accepted.
            if (strLen < 6)
            {
                if (log.isFineEnabled())
                    log.fine("logic", "isHtmlFastCheck",
                        "Buffer is less than 6 characters length," + " can't decide if valid HTML. Assuming it is. " + uri);
                return true;
            }
            // Each pass handles one leading XML declaration or comment and moves nextTagInd to the
            // next '<'. A plain tag leaves nextTagInd where it was, so the loop ends there.
            // Example: "<?xml version='1.0'?><html>" moves to index 21, leaving 6 characters, then
            // the next pass sees 'h' and stops, and "<html" at 21 gives true.
            int nextTagInd = 0, commentEndInd, lastTagInd = -1;
            while (nextTagInd > lastTagInd)
            {
                lastTagInd = nextTagInd;
                // charAt(nextTagInd + 1) is in range because each path that reaches here leaves at
                // least five characters from nextTagInd.
                if (str.charAt(nextTagInd + 1) == '?')
                {
                    if (!str.startsWith("xml", nextTagInd + 2))
                    {
                        if (log.isFineEnabled())
                            log.fine("logic", "isHtmlFastCheck",
                                "File starts with '<?', but not <?xml," + " probably not a valid HTML. Aborting check. "
                                    + uri);
                        return false;
                    }
                    // The search starts after "<?xml"; fewer than 5 characters after the next '<'
                    // can't hold "<html", so the text is accepted.
                    nextTagInd = str.indexOf("<", nextTagInd + 5);
                    if (nextTagInd == -1 || (strLen - nextTagInd) < 5)
                    {
                        if (log.isFineEnabled())
                            log.fine("logic", "isHtmlFastCheck",
                                "found only xml header in the checked chars," + " can't decide if valid HTML. Assuming it is. "
                                    + uri);
                        return true;
                    }
                    continue;
                }
                if (str.charAt(nextTagInd + 1) == '!')
                {
                    if (str.startsWith("<!--", nextTagInd))
                    {
                        // "-->" is searched only after the four characters of "<!--"; the next tag
                        // to check is the first '<' after the comment end.
                        commentEndInd = (strLen > nextTagInd + 4) ? str.indexOf("-->", nextTagInd + 4) : -1;
                        if (commentEndInd == -1
                            || (nextTagInd = str.indexOf('<', commentEndInd)) == -1
                            || (strLen - nextTagInd) < 6) // 6 == length of "<html>"
                        {
                            if (log.isFineEnabled())
                                log.fine("logic", "isHtmlFastCheck",
                                    "found html/xml comment," + " can't decide if valid HTML. Assuming it is. " + uri);
                            return true;
                        }
                        continue;
                    }
                    if (str.startsWith("<!doctype", nextTagInd))
                    {
                        // Skips whitespace after the nine characters of "<!doctype" and decides at
                        // once: "<!DOCTYPE html>" gives true, while "<!doctype svg" gives false.
                        for (i = nextTagInd + 9; i < strLen; i++)
                            if (!Character.isWhitespace(str.charAt(i)))
                                break;
                        if (i == strLen)
                        {
                            if (log.isFineEnabled())
                                log.fine("logic", "isHtmlFastCheck",
                                    "found <!doctype but not the html," + " can't decide if valid HTML. Assuming it is. "
                                        + uri);
                            return true;
                        }
                        if (!str.startsWith("html", i))
                        {
                            if (log.isFineEnabled())
                                log.fine("logic", "isHtmlFastCheck",
                                    "non HTML DOCTYPE," + " probably not a valid HTML. Aborting check. " + uri);
                            return false;
                        }
                        if (log.isFineEnabled())
                            log.fine("logic", "isHtmlFastCheck", "found <!doctype html, This is a valid HTML. " + uri);
                        return true;
                    }
                    // Any other "<!" construct, such as a CDATA section, makes the text count as
                    // non-HTML.
                    if (log.isFineEnabled())
                        log.fine("logic", "isHtmlFastCheck",
                            "found '<!' without any valid tag," + " probably not a valid HTML. Aborting check. " + uri);
                    return false;
                }
            }
            // Only these prefixes count; a first tag like "<div>" gives false.
            boolean isHtml = str.startsWith("<html", nextTagInd) || str.startsWith("<head", nextTagInd)
                    || str.startsWith("<body", nextTagInd) || str.startsWith("<scrip", nextTagInd);
            if (isHtml)
            {
                if (log.isFineEnabled())
                    log.fine("logic", "isHtmlFastCheck", "This is a valid HTML. " + uri);
            } else
            {
                if (log.isFineEnabled())
                    log.fine("logic", "isHtmlFastCheck",
                        "no html/head/body/script tag. This is probably not a valid HTML. " + uri);
            }
            return isHtml;
        } catch (Exception e)
        {
            if (log.isFineEnabled())
                log.fine("logic", "isHtmlFastCheck", "Unhandled exception, Can't tell whether this is a valid HTML. " + uri, e);
            // Unexpected errors are treated as HTML rather than rejecting the content.
            return true;
        }
    }

    /**
     * Compares the leading bytes with the BOM constants of CharEncByteSet, trying both two-byte
     * UTF-16 forms before the three-byte UTF-8 one; the len checks keep the comparison within the
     * valid data. Returns null when no BOM matches.
     */
    public static String getUnicodeCharsetByBOM(byte[] buf, int len)
    {
        String unicodeCharset = null;

        if (len >= 2 && startsWith(buf, 0, 2, CharEncByteSet.BE_BOM))
        {
            unicodeCharset = "UTF-16BE";
        } else if (len >= 2 && startsWith(buf, 0, 2, CharEncByteSet.LE_BOM))
        {
            unicodeCharset = "UTF-16LE";
        } else if (len >= 3 && startsWith(buf, 0, 3, CharEncByteSet.UTF_8_BOM))
        {
            unicodeCharset = "UTF-8";
        }
        return unicodeCharset;
    }

    /**
     * Finds the first place where one of the prefix patterns is directly followed by one of the
     * suffix patterns, treating text1 (may be null) and text2[off2, off2+len) as one stream.
     * Matches starting in text1 are tried first, by position, then prefix order, then suffix
     * order. With instrumentAfterTag false it returns the match start, else the index just after
     * the next closingTagCharBytes. -1 means no match.
     */
    public static int getFirstScriptInsertionIndex(byte[] text1, byte[] text2, int off2, int len, byte[][] prefixSearchPatts,
        byte[][] suffixSearchPatts, byte[] closingTagCharBytes, boolean instrumentAfterTag)
    {
        byte[] searchPatt;
        int newOff1, newOff2, closingTagInd, index;
        int endIndex2 = off2 + len;
        if (text1 != null)
            for (int i = 0; i < text1.length; i++)
                for (int prefixIndex = 0; prefixIndex < prefixSearchPatts.length; prefixIndex++)
                    if (startsWith(text1, i, text2, off2, endIndex2, prefixSearchPatts[prefixIndex]))
                    {
                        // newOff1 is where the prefix ends in the joined stream; newOff2 > 0 means
                        // it ended inside text2.
                        newOff1 = i + prefixSearchPatts[prefixIndex].length;
                        newOff2 = newOff1 - text1.length;
                        if (newOff2 > 0)
                        {
                            newOff2 += off2;
                            for (int suffixIndex = 0; suffixIndex < suffixSearchPatts.length; suffixIndex++)
                            {
                                searchPatt = suffixSearchPatts[suffixIndex];
                                if (startsWith(text2, newOff2, endIndex2, searchPatt))
                                {
                                    if (!instrumentAfterTag)
                                        return newOff2 - off2 - prefixSearchPatts[prefixIndex].length;
                                    closingTagInd = newOff2 + searchPatt.length;
                                    return findClosingTagCharIndex(text2, closingTagCharBytes, closingTagInd, endIndex2);
                                }
                            }
                        } else
                        {
                            // The prefix ended in text1 or exactly at its end, so the suffix may
                            // itself span both buffers; index is not above 0.
                            index = newOff1 - text1.length;
                            for (int j = 0; j < suffixSearchPatts.length; j++)
                            {
                                searchPatt = suffixSearchPatts[j];
                                if (startsWith(text1, newOff1, text2, off2, endIndex2, searchPatt))
                                {
                                    if (!instrumentAfterTag)
                                        return index - prefixSearchPatts[prefixIndex].length;
                                    index += searchPatt.length;
                                    // A still-negative index means the suffix ended inside text1,
                                    // so the closing bytes are first looked for from there,
                                    // possibly across into text2; if none start in text1, the
                                    // search continues from the start of the text2 chunk.
                                    if (index < 0)
                                    {
                                        for (int k = index + text1.length; k < text1.length; k++)
                                        {
                                            if (Utils.startsWith(text1, k, text2, off2, endIndex2, closingTagCharBytes))
                                            {
                                                index = k - text1.length;
                                                index += closingTagCharBytes.length;
                                                return index + off2;
                                            }
                                        }
                                        index = 0;
                                    }
                                    index += off2;
                                    closingTagInd = index;
                                    return findClosingTagCharIndex(text2, closingTagCharBytes, closingTagInd, endIndex2);
                                }
                            }
                        }
                    }
        // Runs only when no match started in text1; here returned indexes are absolute positions
        // in text2.
        for (int i = off2; i < endIndex2; i++)
        {
            for (int prefixIndex = 0; prefixIndex < prefixSearchPatts.length; prefixIndex++)
            {
                if (startsWith(text2, i, endIndex2, prefixSearchPatts[prefixIndex]))
                {
                    newOff1 = i + prefixSearchPatts[prefixIndex].length;
                    for (int suffixIndex = 0; suffixIndex < suffixSearchPatts.length; suffixIndex++)
                    {
                        searchPatt = suffixSearchPatts[suffixIndex];
                        if (startsWith(text2, newOff1, endIndex2, searchPatt))
                        {
                            if (!instrumentAfterTag)
                                return i;
                            closingTagInd = newOff1 + searchPatt.length;
                            return findClosingTagCharIndex(text2, closingTagCharBytes, closingTagInd, endIndex2);
                        }
                    }
                }
            }
        }
        return -1;
    }

    public static int getFirstScriptInsertionIndex(byte[] text1, byte[] text2, int off2, int len, String instrumentAtTag,
        boolean instrumentAfterTag, CharEncByteSet charEncBytesSet)
    {
        // Element 0 holds the prefix patterns and element 1 the suffix patterns; null or fewer
        // than two elements means no search and -1.
        Object patterns[] = charEncBytesSet.getAllSearchPatterns(instrumentAtTag);
        if (patterns == null || patterns.length < 2)
            return -1;

        byte[][] prefixSearchPatts = (byte[][]) patterns[0];
        byte[][] suffixSearchPatts = (byte[][]) patterns[1];

        return Utils.getFirstScriptInsertionIndex(text1, text2, off2, len, prefixSearchPatts, suffixSearchPatts,
            charEncBytesSet.closingTagCharBytes, instrumentAfterTag);
    }

    /**
     * Scans byte by byte and returns the index just past the first full match: searching for ">"
     * in "<body a>" from 5 finds it at 7 and returns 8.
     */
    public static int findClosingTagCharIndex(byte[] buff, byte[] closingTagCharBytes, int searchFromInd, int searchUpTo)
    {
        while (searchFromInd < searchUpTo)
        {
            if (Utils.startsWith(buff, searchFromInd, searchUpTo, closingTagCharBytes))
            {
                searchFromInd += closingTagCharBytes.length;
                return searchFromInd; // Position char directly after tag closing char
            }
            searchFromInd++;
        }
        return searchUpTo + 1; // that's where script should be inserted to if no closing tag char found
    }

    /**
     * Single-buffer form; with text1 null the search across chunk boundaries is skipped.
     */
    public static int getFirstScriptInsertionIndex(byte[] text, int offset, int len, byte[][] prefixSearchPatts,
        byte[][] suffixSearchPatts, byte[] closingTagCharBytes, boolean instrumentAfterTag)
    {
        return Utils.getFirstScriptInsertionIndex(null, text, offset, len, prefixSearchPatts, suffixSearchPatts, closingTagCharBytes, instrumentAfterTag);
    }

    /**
     * Matches patt against text1 from off1 to its end and, only if all of that matched, continues
     * in text2 from startIndex2 before endIndex2. Example: text1 ending "<he" with off1 at the
     * '<', text2 starting "ad>", patt "<head" gives true. It is false if either buffer differs or
     * the bytes run out first.
     */
    public static boolean startsWith(byte[] text1, int off1, byte[] text2, int startIndex2, int endIndex2, byte[] patt)
    {
        int i1 = off1;
        int i2 = startIndex2;
        int pattIndex = 0;
        while (i1 < text1.length && pattIndex < patt.length && text1[i1] == patt[pattIndex])
        {
            i1++;
            pattIndex++;
        }
        if (i1 == text1.length)
        {
            while (i2 < endIndex2 && pattIndex < patt.length && text2[i2] == patt[pattIndex])
            {
                i2++;
                pattIndex++;
            }
        }
        return pattIndex == patt.length;
    }

    /**
     * False when fewer than patt.length bytes remain before endIndex; an empty patt is always
     * true.
     */
    public static boolean startsWith(byte[] text, int startIndex, int endIndex, byte[] patt)
    {
        int j = 0;
        for (int i = startIndex; i < endIndex && j < patt.length && text[i] == patt[j]; i++, j++)
            ;
        return j == patt.length;
    }

    public static String getUriWithQueryString(String uri, HttpServletRequest hreq)
    {
        String queryString = hreq.getQueryString();
        // Appends "?" and the raw query string only when the request has one.
        return (queryString == null ? uri : uri + "?" + queryString);
    }

    /**
     * Checks the identifiers in array order from index 1; the first one that occurs in serverInfo
     * decides the result, so the loop never returns 0, and no match gives SERVER_TYPE_GENERIC. A
     * null serverInfo throws NullPointerException.
     */
    public static int determineServerType(String serverInfo)
    {
        for (int i = 1; i < Constants.SERVER_TYPE_IDENTIFIER_STRINGS.length; i++)
        {
            if (serverInfo.indexOf(Constants.SERVER_TYPE_IDENTIFIER_STRINGS[i]) != -1)
            {
                return i;
            }
        }
        return Constants.SERVER_TYPE_GENERIC;
    }

    /**
     * Looks the name up by index, so a value outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String serverTypeIntToString(int server)
    {
        return Constants.SERVER_TYPE_IDENTIFIER_STRINGS[server];
    }

    /**
     * Maps each accumulation mode to its text form, and any unknown value to "Error".
     */
    public static String accIntToStr(int acc)
    {
        switch(acc)
        {
            case Constants.INSTR_STREAM_METHOD_NO_ACCUMULATION:
                return "false";
            case Constants.INSTR_STREAM_METHOD_ON_THE_FLY_IF_POSSIBLE:
                return "default";
            case Constants.INSTR_STREAM_METHOD_FORCE_ACCUMULATION:
                return "true";
            default:
                return "Error";
        }
    }

    public static boolean isTextContentType(String contentType)
    {
        if (contentType == null)
            return false;
        // Substring match, so "text/html; charset=UTF-8" counts.
        return contentType.indexOf("text/html") != -1;
    }

    /**
     * Without a content type, falls back to the ".js" extension, so uri must then be non-null;
     * with one, only the type decides.
     */
    public static boolean isJavascript(String contentType, String uri)
    {
        if (contentType == null) {
            return uri.endsWith(".js");
        }
        return (contentType.indexOf("application/x-javascript") != -1 || contentType.indexOf("text/javascript") != -1);
    }

    public static boolean isJavascriptContentType(String contentType)
    {
        if (contentType == null)
            return false;
        return (contentType.indexOf("application/x-javascript") != -1 || contentType.indexOf("text/javascript") != -1);
    }

    public static boolean isCompressedContentEncoding(int ce)
    {
        return ((ce == Constants.CONTENT_ENCODIG_GZIP) || (ce == Constants.CONTENT_ENCODIG_DEFLATE));
    }

    /**
     * Walks java.class.path and keeps the first entry containing any of jarNames as a substring;
     * later matches are only warned about. Returns null when nothing matches or on error.
     */
    public static String getJARPath(String[] jarNames)
    {
        String sJARPath = null;
        boolean bFound = false;

        try
        {
            String cp = System.getProperty("java.class.path");
            StringTokenizer tokenizer = new StringTokenizer(cp, File.pathSeparator);

            while (tokenizer.hasMoreTokens())
            {
                boolean bFoundOneJar = false;
                String token = tokenizer.nextToken();
                if (null != token && true != token.equals(""))
                {
                    for (int i = 0; i < jarNames.length; i++)
                    {
                        if (-1 != token.indexOf(jarNames[i]))
                        {
                            bFoundOneJar = true;
                        }
                    }
                    if (true == bFoundOneJar)
                    {
                        if (true != bFound)
                        {
                            bFound = true;
                            sJARPath = token;
                        } else
                        {
                            ErrorDB.warn("Found another filter JAR '" + token + "' . Ignoring.");
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            ErrorDB.error("Can't find filter JAR file in class path", ex);
        }

        return sJARPath;
    }

    /**
     * Looks for the marker "pssift_s" at two fixed distances from the end, JS_MIN_LEN first and
     * then JS_MAX_LEN, and reads the character right after it: '1' gives the first request type,
     * '2' the second, anything else not a JS request. URIs shorter than JS_MAX_LEN are rejected
     * first.
     */
    public static int isFilterJsRequest(String uri)
    {
        int uriLen = uri.length();
        if (uriLen < Constants.JS_MAX_LEN)
        {
            return Constants.NOT_JS_REQUEST;
        }
        int charIndex;
        int searchStartIndex = uriLen - Constants.JS_MIN_LEN;
        if (uri.startsWith("pssift_s", searchStartIndex))
        {
            charIndex = searchStartIndex + Constants.JS_PREFIX_SEARCH_STR_LEN;
        } else
        {
            searchStartIndex = uriLen - Constants.JS_MAX_LEN;
            if (uri.startsWith("pssift_s", searchStartIndex))
            {
                charIndex = searchStartIndex + Constants.JS_PREFIX_SEARCH_STR_LEN;
            } else
            {
                return Constants.NOT_JS_REQUEST;
            }
        }
        char ch = uri.charAt(charIndex);
        switch(ch)
        {
            case '1':
                return Constants.FIRST_JS_REQUEST;
            case '2':
                return Constants.SECOND_JS_REQUEST;
            default:
                return Constants.NOT_JS_REQUEST;
        }

    }

    /**
     * Blank or null ids give null; the id is trimmed, and path "/" makes the browser send the
     * cookie for every path on the host.
     */
    public static Cookie getI4webCookie(String instanceId)
    {
        if (null == instanceId || instanceId.trim().equals(""))
        {
            return null;
        }

        Cookie cookie = new Cookie("I4WEB_IID", instanceId.trim());
        cookie.setPath("/");

        return cookie;
    }

    /**
     * Writes one line per header name, with each non-null value as name: 'value' and no separator
     * between values of the same name, e.g. two Accept values give "Accept: 'a'Accept: 'b'". A
     * null name still adds an empty line, and a null name enumeration gives null.
     */
    public static String getRequestHeaders(HttpServletRequest request)
    {
        Enumeration headerNames = request.getHeaderNames();
        if (null == headerNames)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer(512); // We guess the end length is about 512 bytes (so we won't reallocate too much)
        while (headerNames.hasMoreElements())
        {
            String headerName = (String) headerNames.nextElement();
            if (null != headerName)
            {
                Enumeration headerValues = request.getHeaders(headerName);
                if (null == headerValues)
                {
                    sb.append(headerName + ": ''");
                    continue;
                } else
                {
                    while (headerValues.hasMoreElements())
                    {
                        String headerValue = (String) headerValues.nextElement();
                        if (null != headerValue)
                        {
                            sb.append(headerName + ": '" + headerValue + "'");
                        }
                    }
                }
            }
            sb.append(Constants.NEW_LINE_STR);
        }

        return sb.toString();
    }

    /* An example for cookie header:
     * Name1=value1; Name2=Value2
     */

    public static String getRequestCookies(HttpServletRequest request)
    {
        // Joins every Cookie header value with "; ", except after a value that already ends in
        // ';': "a=1" and "b=2" give "a=1; b=2", while "a=1;" and "b=2" give "a=1;b=2". No Cookie
        // headers give "".
        Enumeration cookies = request.getHeaders("Cookie");
        if (null == cookies)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer(512); // We guess the end length is about 512 bytes (so we won't reallocate too much)
        while (cookies.hasMoreElements())
        {
            String cookie = (String) cookies.nextElement();
            if (null != cookie)
            {
                int sbLen = sb.length();
                if (sbLen != 0 && sb.charAt(sbLen - 1) != ';')
                {
                    sb.append("; ");
                }
                sb.append(cookie);
            }
        }

        return sb.toString();
    }

    /**
     * Returns everything before the first I4W_INSTANCES_DIR in the path, or "" when it is absent;
     * a null path throws inside the try, and that is logged and gives "".
     */
    public static String getI3RootFromFilterPath(String sJARPath)
    {
        String sI3Root = "";
        int pos;

        try
        {
            pos = sJARPath.indexOf(BaseConstants.I4W_INSTANCES_DIR);
            if (-1 == pos)
            {
                return "";
            }
            sI3Root = sJARPath.substring(0, pos);

        } catch (Exception ex)
        {
            ErrorDB.error("Can't find I3 path", ex);
        }
        return sI3Root;
    }

    /**
     * Returns the text between the end of I4W_INSTANCES_DIR and the next File.separatorChar; with
     * no separator after it, substring throws on -1, which is logged and gives "".
     */
    public static String getInstanceIdFromFilterPath(String sJARPath)
    {
        String sInstanceId = "";
        int pos1;
        int pos2;

        try
        {
            pos1 = sJARPath.indexOf(BaseConstants.I4W_INSTANCES_DIR);
            if (-1 == pos1)
            {
                return "";
            }
            pos1 += BaseConstants.I4W_INSTANCES_DIR.length();
            pos2 = sJARPath.indexOf(File.separatorChar, pos1);
            sInstanceId = sJARPath.substring(pos1, pos2);
        } catch (Exception ex)
        {
            ErrorDB.error("Can't find instance name", ex);
        }
        return sInstanceId;
    }
}
