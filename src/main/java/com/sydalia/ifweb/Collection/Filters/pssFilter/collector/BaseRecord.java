package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Shared.BaseConstants;

/**
 * Abstract method for record to write the information to underlying stream.
 */
public abstract class BaseRecord {
  public static final int SERVER_RECORD_TYPE = 1;
  public static final int CLIENT_ONLOAD_RECORD_TYPE = 2;
  public static final int CLIENT_ONUNLOAD_RECORD_TYPE = 3;
  
  public static final char SEPARATOR = '\n';
  public static final char[] END_OF_RECORD_SEPARATOR = {SEPARATOR, 0x40, '\n' }; // 0x40 is @
  public static final byte[] EMPTY_MESSAGE = "00000".getBytes();
  /**
   * Placeholder for the five-digit length field. toByteArray and toCharArray overwrite it.
   */
  private static final String HEADER = "00000\n";

  private StringBuffer buffer;
  protected int recordType;
  protected int instanceId;

  public BaseRecord(int recordType, int instanceId) {
    this.recordType = recordType;
    this.instanceId = instanceId;
  }

  /**
   * Write the header to a temporary buffer.
   */
  private void writeHeader(int recordType, int instanceId) {
    // TODO Consider creating an InputStream instead of a byte array!
    buffer = new StringBuffer();
    buffer.append(HEADER);
    // Every record starts with instanceId, recordType and the format version, each on its own
    // line, before the subclass fields.
    write(instanceId).write(recordType).write("1.0");
  }

  /**
   * Create byte array out of the data in this record.
   * 
   * @return A byte array representing this record.
   *  
   */
  public byte[] toByteArray() {
    // Each call rebuilds the buffer from scratch, so repeated calls do not accumulate data.
    writeHeader(recordType, instanceId);
    serialize();
    buffer.append(END_OF_RECORD_SEPARATOR);
    // The length is counted in bytes of the platform default charset. For non-ASCII text this can
    // differ from the char count used by toCharArray.
    byte[] byteArray = buffer.toString().getBytes();
    // add msg length data on first 5 chars
    String length = String.valueOf(byteArray.length - BaseConstants.INPUT_RECORD_LENGTH_NUM_OF_BYTES);
    // Right-aligns the count, which excludes the field itself, over the zero placeholder: a
    // 120-byte record gets "00115". A count of six digits makes offset negative and throws.
    int offset = BaseConstants.INPUT_RECORD_LENGTH_NUM_OF_BYTES - length.length();
    for (int i = 0; i < length.length(); i++) {
      byteArray[i + offset] = (byte)length.charAt(i);
    }
    return byteArray;
  }
  
  /**
   * Create a char array out of the data in this record.
   * 
   * @return A char array representing this record.
   */
  public char[] toCharArray() {
    writeHeader(recordType, instanceId);
    serialize();
    buffer.append(END_OF_RECORD_SEPARATOR);
    int length = buffer.length();
    char[] charArray = new char[length];
    buffer.getChars(0, length, charArray, 0);
    String lengthStr = String.valueOf(charArray.length - BaseConstants.INPUT_RECORD_LENGTH_NUM_OF_BYTES);
    int offset = BaseConstants.INPUT_RECORD_LENGTH_NUM_OF_BYTES - lengthStr.length();
    for (int i = 0; i < lengthStr.length(); i++) {
      charArray[i + offset] = lengthStr.charAt(i);
    }
    return charArray;
  }
  

  /**
   * Create a char array out of the data in this record, without the first 5 characters (which hold the length of the record).
   * 
   * @return A char array representing this record ,with the length data removed.
   */
  public char[] toCharArrayNoLength() {
    writeHeader(recordType, instanceId);
    serialize();
    buffer.append(END_OF_RECORD_SEPARATOR);
    int lengthHeaderSize = BaseConstants.INPUT_RECORD_LENGTH_NUM_OF_BYTES;
    int length = buffer.length() - lengthHeaderSize;
    char[] charArray = new char[length];
    // The result starts with the '\n' that ends the length field.
    buffer.getChars(lengthHeaderSize, length + lengthHeaderSize, charArray, 0);
    return charArray;
  }

  final BaseRecord write(String s) {
    // Null is written as an empty line so every later field keeps its position.
    buffer.append(s == null ? "" : s).append(SEPARATOR);
    return this;
  }

  final BaseRecord write(long n) {
    buffer.append(n).append(SEPARATOR);
    return this;
  }
  
  final BaseRecord write(boolean b) {
    buffer.append(b ? "1" : "0").append(SEPARATOR);
    return this;
  }
  
  protected abstract void serialize();  
}
