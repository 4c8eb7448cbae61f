package com.sydalia.ifweb.Collection.Filters.pssFilter;

/**
 * Writes numbers in a short base-64 form fit for coloring strings and cookie values: the
 * alphabet is letters, digits, '-' and '.', none of which the records, the coloring or cookies
 * use as a separator.
 */
public class Base64
{
    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.".toCharArray();

    /**
     * @return the 64 bits of value, negative ones included, in 6-bit digits, most significant
     * first, without leading zero digits
     */
    public static String encodeLong(long value)
    {
        StringBuffer sb = new StringBuffer(11);
        do
        {
            sb.insert(0, ALPHABET[(int)(value & 63)]);
            value >>>= 6;
        }
        while (value != 0);
        return sb.toString();
    }
}
