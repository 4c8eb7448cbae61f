package com.sydalia.ifweb.instrumentation.filters;

/**
 * Gives the instrumentation streams the template bytes for a response's character encoding and
 * content encoding.
 */
public interface IByteSetProvider
{
	/**
	 * The encodings always supported, one group per row: upper-case name prefixes, the first
	 * matching row wins. Row[0], translated by ENCODING_PREFIX_TRANSLATION, names the Java charset
	 * the templates are encoded in; the UTF-16 byte orders come before plain "UTF-16", whose byte
	 * order is read from the body's BOM. The ASCII-compatible row encodes the templates as
	 * ISO-8859-1, which gives the same bytes for their ASCII text.
	 */
	String[][] DEFAULT_ENCODING_INCLUDE = {
		{"UTF-16LE", "UTF16LE", "UNICODELITTLE"},
		{"UTF-16BE", "UTF16BE", "UNICODEBIG"},
		{"UTF-16", "UTF16", "UNICODE"},
		{"UTF-8", "UTF8"},
		{"ISO-8859", "ISO8859", "ISO_8859", "LATIN", "US-ASCII", "ASCII", "WINDOWS-125", "CP125"}
	};

	/**
	 * {prefix, Java charset} pairs for prefixes that are no charset name themselves.
	 */
	String[][] ENCODING_PREFIX_TRANSLATION = {
		{"UTF16LE", "UTF-16LE"},
		{"UTF16BE", "UTF-16BE"},
		{"UTF8", "UTF-8"},
		{"ISO-8859", "ISO-8859-1"},
		{"ISO8859", "ISO-8859-1"}
	};

	/**
	 * @return the byte set for the character encoding, or null when none fits
	 */
	CharEncByteSet getCharEncByteSet(String charEncName, boolean parsing);

	/**
	 * @return the compressed first script for gzip and deflate bodies
	 */
	CompBlockData getScriptBlocksByteSet(boolean parsing);
}
