/*
 * Reads a big-endian message from a byte array in two ways: in sequence through DataInputStream,
 * starting at the given offset, and at absolute positions in data for typed objects. The object
 * accessors check the type byte at pos+4 and the subtype byte at pos+5 before reading the payload
 * at pos+8, which is the layout EnquConvOutStream writes. getStringObj() links the two ways: it
 * reads an offset from the stream and resolves it against offset.
 */
package com.sap.bc.krn.enqu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class EnquConvInStream extends DataInputStream implements EnquConvStreamObj {
  /**
   * offset is where the message starts in data, and object offsets stored in the message count
   * from it; data is the whole array that also feeds the stream.
   */
  int    offset;
  byte[] data;

  EnquConvInStream(byte[] d, int o) throws EnquConvException {
    super(new ByteArrayInputStream (d));
    String methodeName = "EnquConvInStream";
    data  = d;
    offset = o;
    try {
      // Moves the stream to the message start, so the first readInt returns the version field.
      skip(offset);
    } catch ( IOException e ) {
      throw new EnquConvException (
        methodeName + 
        ": input data to small");
    }
  }
  /**
   * pos is an absolute index into data; a position near or past the end throws
   * ArrayIndexOutOfBoundsException rather than EnquConvException.
   */
  byte getByteObj(int pos) throws EnquConvException {
    String methodeName = "getByteObj";
    if ( data[pos+4] != TYPE_INTEGER )
      throw new EnquConvException ( 
        methodeName + 
        ": invalid type (" + data[pos+4] + "<>" + TYPE_INTEGER + ")");
    if ( data[pos+5] != SUBTYPE_INT_1 )
      throw new EnquConvException ( 
        methodeName + 
        ": invalid sub type (" + data[pos+5] + "<>" + SUBTYPE_INT_1 + ")");
      
    return data[pos + 8];
  }
  
  int  getIntObj(int pos) throws EnquConvException {
    String methodeName = "getIntObj";
    if ( data[pos+4] != TYPE_INTEGER )
      throw new EnquConvException ( 
        methodeName + 
        ": invalid type (" + data[pos+4] + "<>" + TYPE_INTEGER + ")");
    if ( data[pos+5] != SUBTYPE_INT_4 )
      throw new EnquConvException ( 
        methodeName + 
        ": invalid sub type (" + data[pos+5] + "<>" + SUBTYPE_INT_4 + ")");
    // Reads the four-byte payload without moving the stream.
    return getInt(pos + 8); 
  }
  
  String getStringObj(int pos) throws EnquConvException {
    String methodeName = "getStringObj";
    if ( (data[pos+4] != TYPE_STRING) )
      throw new EnquConvException ( 
        methodeName + 
        ": invalid type (" + data[pos+4] + "<>" + TYPE_STRING + ")");
    if ( data[pos+5] !=  SUBTYPE_STR_UTF8 )
      throw new EnquConvException ( 
        methodeName + 
        ": invalid sub type (" + data[pos+5] + "<>" + SUBTYPE_STR_UTF8 + ")");
    
    try {
      // The length field at pos covers the 4-byte length, 4 type bytes, a 4-byte char count, the
      // UTF-8 bytes and a closing zero, so there are length minus 13 bytes: a stored 15 yields 2
      // bytes. The char count itself is not read.
      return new String(data, pos + 8 + 4, getInt(pos) - 8 - 4 - 1, "UTF8");
    } catch ( UnsupportedEncodingException e ) {
      throw new EnquConvException ( 
        methodeName + 
        ": failed to convert UTF8");
    }
  }

  String getStringObj() throws EnquConvException {
    String methodeName = "getStringObj";
    try {
      // The int read from the stream is relative to the message start.
      int pos = offset + this.readInt();
      return getStringObj(pos);
    } catch ( IOException e ) {
      throw new EnquConvException ( 
        methodeName + 
        ": input data to small");
    }
  }
  
  /**
   * Joins four bytes with the most significant byte first, so 00 00 01 2C gives 300 and FF FF FF
   * FF gives -1; the extra masks change nothing.
   */
  int getInt(int pos) {
    return 
      ( (  data[pos + 0] & 0xff ) << 24) +
      ( (( data[pos + 1] & 0xff ) << 16) & 0xffffff) +
      ( (( data[pos + 2] & 0xff ) << 8) & 0xffff) +
      ( (  data[pos + 3] & 0xff )       & 0xff);
  }
  
  
}
