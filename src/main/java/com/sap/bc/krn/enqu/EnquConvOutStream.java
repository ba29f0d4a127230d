/*
 * Builds big-endian message parts in memory on top of ByteArrayOutputStream. Each add method
 * appends at the end and returns its start position, taken from the inherited count field; callers
 * turn these into offsets. Typed objects open with a four-byte length, a type byte, a subtype byte
 * and two marker characters, and string objects are padded with '-' to a multiple of four bytes.
 * insertInt overwrites four bytes already written, for values such as a total length known only at
 * the end.
 */
package com.sap.bc.krn.enqu;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

class EnquConvOutStream extends ByteArrayOutputStream 
  implements EnquConvStreamObj {
  EnquConvOutStream() {
    super();
  }
  EnquConvOutStream(int size) {
    super(size);
  }
  /**
   * Twelve bytes: the header, the value at offset 8, which getByteObj reads, and three '-'
   * fillers.
   */
  int addInt1Obj(byte data) {
    int  pos = count;
    addInt(13);
    write(TYPE_INTEGER);
    write(SUBTYPE_INT_1);
    write('I');
    write('1');
    write(data);
    write('-');
    write('-');
    write('-');
    return pos;
  }
  /**
   * Twelve bytes, with the value at offset 8, where getIntObj reads it.
   */
  int addInt4Obj(int data) {
    int  pos = count;
    addInt(16);
    write(TYPE_INTEGER);
    write(SUBTYPE_INT_4);
    write('I');
    write('4');
    addInt(data);
    return pos;
  }
  /**
   * Writes a one-character string object with char count 1. For '@' this gives 14 bytes, padded to
   * 16.
   */
  int addCharObj(char data) throws EnquConvException {
    String methodeName = "addCharObj";
    int  pos  = count;
    Character charObj = new Character(data);
    byte[] charList;
    try {
      charList = charObj.toString().getBytes("UTF8");
    } catch ( UnsupportedEncodingException e ) {
      throw new EnquConvException ( 
        methodeName + 
        ": failed to convert UTF8");
    }

    // The length excludes the padding written below.
    addInt(4 + 8 + charList.length + 1);
    write(TYPE_STRING);
    write(SUBTYPE_STR_UTF8);
    write('S');
    write('1');
    addInt(1);
    write(charList, 0, charList.length);
    write            (0);
    // Pads the whole stream to a multiple of four: at size 14, align is 2 and two '-' bytes bring
    // it to 16; at size 16 nothing is written.
    int align = (size() % (OBJ_ALIGNMENT + 1));
    while ( (align != 0) && (align != (OBJ_ALIGNMENT + 1) ) ) {
      align++;
      write('-');
    }
    
    return pos;
  }

  int addStringObj(String data) throws EnquConvException  {
    String methodeName = "addStringObj";
    int  pos  = count;
    // A null string is written as an empty one: a 13-byte object padded to 16.
    if ( data == null )
      data = new String("");
    byte[] charList;
    try {
      charList = data.getBytes("UTF8");
    } catch ( UnsupportedEncodingException e ) {
      throw new EnquConvException ( 
        methodeName + 
        ": failed to convert UTF8");
    }
    addInt(4 + 8 + charList.length + 1);
    write(TYPE_STRING);
    write(SUBTYPE_STR_UTF8);
    write('S');
    write('*');
    // The count is String.length(), not the UTF-8 byte count, so "é" stores 1 but writes 2 bytes;
    // readers take the byte count from the length field.
    addInt(data.length());
    write(charList, 0, charList.length);
    write            (0);
    int align = (size() % (OBJ_ALIGNMENT + 1));
    while ( (align != 0) && (align != (OBJ_ALIGNMENT + 1) ) ) {
      align++;
      write('-');
    }
    
    return pos;
  }
  /**
   * Array object of 12 + 4n bytes holding n and then the ints, so {5, 6} takes 20 bytes; the size
   * is always a multiple of four, so no padding is added.
   */
  int addArrayObj(int[] data) {
    int  pos = count;
    int n = data.length;
    int len = 4 + 8 + (4 * n);
    addInt(len);
    write(TYPE_ARRAY);
    write(SUBTYPE_NONE);
    write('A');
    write('*');
    addInt(n);
    for ( int i = 0; i < n; i++ )
      addInt(data[i]);
      
    return pos;
  }
  
  int add(byte[] data) {
    int  pos = count;
    write(data, 0, data.length);
    return pos;
  }
  int addByte(byte data) {
    int  pos = count;
    write(data);
    return pos;
  }
  /**
   * Most significant byte first, so 0x100 is written as 00 00 01 00.
   */
  int addInt(int data) {
    int  pos  = count;
    byte[] ld = new byte[4];
    ld[0] = (byte)(data >> 24);
    ld[1] = (byte)(data >> 16);
    ld[2] = (byte)(data >>  8);
    ld[3] = (byte)(data >>  0);
    
    write(ld, 0 ,4);
    return pos;
  }
  /**
   * The parameter hides the inherited count field, hence this.count. A count of 0 writes nothing
   * but still returns the position.
   */
  int addInt(int data, int count) {
    int  pos  = this.count;
    byte[] ld = new byte[4];
    ld[0] = (byte)(data >> 24);
    ld[1] = (byte)(data >> 16);
    ld[2] = (byte)(data >>  8);
    ld[3] = (byte)(data >>  0);
    
    for (int i = 0; i < count; i++)
      write(ld, 0 ,4);
    
    return pos;
  }
  /**
   * A new array is all zeros, so this writes len zero bytes.
   */
  int addDummy(int len) {
    int  pos  = count;
    byte[] ld = new byte[len];
    
    write(ld, 0 ,len);
    return pos;
  }
  /**
   * Writes into the internal buffer without changing count, so pos + 4 must not exceed size() for
   * the value to appear in toByteArray.
   */
  void insertInt(int data, int pos) {
    byte[] ld = new byte[4];
    ld[0] = (byte)(data >> 24);
    ld[1] = (byte)(data >> 16);
    ld[2] = (byte)(data >>  8);
    ld[3] = (byte)(data >>  0);
    
    System.arraycopy(ld, 0, buf, pos, 4);
  }
  /**
   * Same for a finished array, such as a header from toByteArray; a pos that lets the 4 bytes pass
   * the end of target makes arraycopy throw IndexOutOfBoundsException.
   */
  static void insertInt(byte[] target, int data, int pos) {
    byte[] ld = new byte[4];
    ld[0] = (byte)(data >> 24);
    ld[1] = (byte)(data >> 16);
    ld[2] = (byte)(data >>  8);
    ld[3] = (byte)(data >>  0);
    
    System.arraycopy(ld, 0, target, pos, 4);
  }
}
