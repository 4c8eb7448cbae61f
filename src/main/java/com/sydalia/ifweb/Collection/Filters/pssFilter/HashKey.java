package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 hash that keys a page in the correlation maps and cookies.
 */
public class HashKey
{
    /**
     * @return the MD5 of the string's UTF-8 bytes as a lower-case hex number, without leading zeros
     */
    public static String getMd5Str(String str)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            return new BigInteger(1, digest).toString(16);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("MD5 is not available: " + e.getMessage());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException("UTF-8 is not available: " + e.getMessage());
        }
    }
}
