package com.sydalia.ifweb.instrumentation.filters;

/**
 * The CRC-32 and little-endian helpers that rewriting a gzip trailer needs.
 */
public final class Zlib
{
	/** The reflected CRC-32 polynomial of gzip. */
	private static final long POLY = 0xEDB88320L;

	/**
	 * @return the unsigned 4-byte little-endian number at off
	 */
	public static long bufToLong(byte[] buf, int off)
	{
		return (buf[off] & 0xFFL) | ((buf[off + 1] & 0xFFL) << 8) | ((buf[off + 2] & 0xFFL) << 16)
			| ((buf[off + 3] & 0xFFL) << 24);
	}

	/**
	 * Writes the low 4 bytes of value at off, little-endian.
	 */
	public static void longToBuf(long value, byte[] buf, int off)
	{
		for (int i = 0; i < 4; i++)
			buf[off + i] = (byte)(value >>> (8 * i));
	}

	/**
	 * @return the CRC-32 of two pieces of data one after the other, from the CRC-32 of each and
	 * the length of the second. Feeding the CRC register len2 zero bytes is a linear map, so it
	 * is applied as the matching power of the one-byte map, by repeated squaring.
	 */
	public static long crc32_combine(long crc1, long crc2, long len2)
	{
		long[] op = new long[32];
		for (int bit = 0; bit < 32; bit++)
		{
			long reg = 1L << bit;
			for (int k = 0; k < 8; k++)
				reg = (reg & 1) != 0 ? (reg >>> 1) ^ POLY : reg >>> 1;
			op[bit] = reg;
		}
		long crc = crc1 & 0xFFFFFFFFL;
		for (long n = len2; n > 0; n >>>= 1)
		{
			if ((n & 1) != 0)
				crc = apply(op, crc);
			long[] square = new long[32];
			for (int bit = 0; bit < 32; bit++)
				square[bit] = apply(op, op[bit]);
			op = square;
		}
		return (crc ^ crc2) & 0xFFFFFFFFL;
	}

	/**
	 * @return the image of vector under the map whose column for each bit is op[bit]
	 */
	private static long apply(long[] op, long vector)
	{
		long result = 0;
		for (int bit = 0; vector != 0; bit++, vector >>>= 1)
		{
			if ((vector & 1) != 0)
				result ^= op[bit];
		}
		return result;
	}
}
