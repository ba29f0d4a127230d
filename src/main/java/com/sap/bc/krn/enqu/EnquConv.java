/*
 * Encodes lock requests and lock-list queries into a big-endian message made of a 36-byte header,
 * a fixed-size data block and a growing object area, and decodes the server's replies. Each
 * encoder fills three EnquConvOutStream buffers, checks the two fixed sizes, patches the total
 * length into the header, and returns object area, data block and header in slots 0, 1 and 2 of a
 * six-slot array. Data-block offsets count from the start of the header, so the parts must sit in
 * the order header, data, objects. The decoders check the reply header, skip forward to the data
 * offset it names, and hand the stream to the result classes. convToLockList also rewrites the
 * query array in place, so the caller can resend it to get the next chunk of the lock list.
 */
package com.sap.bc.krn.enqu;

import java.io.IOException;
import java.util.ArrayList;


/**
 * Takes the TYPE_ and SUBTYPE_ codes unqualified from the two constant interfaces; every field and
 * method here is static.
 */
class EnquConv implements EnquConvStreamStruct, EnquConvStreamObj {
  
  /**
   * Eight-byte marker written at header offset 8 and compared byte by byte by both decoders; a
   * reply whose marker differs is rejected.
   */
  private static final byte[] ROOT_EYECATCHER = 
    {0x65,  0x6e,  0x52,  0x6f,  
     0x6f,  0x74,  0x52,  0x00  
  };
  private static final int ROOT_EYECATCHER_LEN = ROOT_EYECATCHER.length;
  
  /**
   * Endianness byte at header offset 16. Encoders write BIG_ENDIAN, which matches addInt's
   * most-significant-first order. Decoders skip this byte without checking it.
   */
  private static final byte LITTLE_ENDIAN = 1;
  private static final byte BIG_ENDIAN    = 2;
  
  private static final byte MSGTYPE_REQUEST  = 1;
  private static final byte MSGTYPE_RESPONSE = 2;
  
  /**
   * Data-type byte at header offset 20. Requests carry DATA_REQUEST and queries carry DATA_QUERY.
   * The decoders accept DATA_RESPONSE or DATA_LOCK_ENTRIES respectively, and DATA_SRV_ERROR in
   * both cases.
   */
  private static final byte DATA_NONE        = 0;
  private static final byte DATA_REQUEST     = 1;
  private static final byte DATA_RESPONSE    = 2;
  private static final byte DATA_QUERY       = 3;
  private static final byte DATA_LOCK_ENTRIES= 4;
  private static final byte DATA_SRV_ERROR   = 5;
  
  /**
   * Statistic byte at header offset 21. A reply carrying exactly STAT_ATTACHED holds a statistic
   * block at the header's second offset field.
   */
  private static final byte STAT_DEFAULT     = 0;
  private static final byte STAT_REQUEST_H   = 1;
  private static final byte STAT_REQUEST_F   = 2;
  private static final byte STAT_ATTACHED    = 0x08;

  private static final int NO_WAIT_ANSWER    = 0;
  private static final int WAIT_ANSWER       = 1;
  
  private static final int QUERY_OP_INIT     = 1;
  private static final int QUERY_OP_TX_REQ   = 2;
  private static final int QUERY_OP_TX_RSP   = 3;
  private static final int QUERY_OP_ABORT    = 3;
  
  private static final int QUERY_SUBOP_ALL   = 1;
  
  /**
   * Exact byte sizes of the header, the request data block and the query data block; each encoder
   * throws if its buffer ends at another size, so adding a field means changing these.
   */
  private static final int headSize          = 36;
  private static final int requestSize       = 72;
  private static final int querySize         = 112;
  private static final int maxInfoRows       = 76;
  
  /**
   * Byte positions inside the query data block that convToLockList patches: the operation at 12,
   * handles of 4 bytes at 20 and 12 bytes at 24, and byte 7, the marker byte after 'Q'.
   */
  private static final int queryOpPos        = 12;
  private static final int queryServHdl1Pos  = 20;
  private static final int queryServHdl2Pos  = 24;
  private static final int queryFillByte2Pos = 7;

  
  
  /**
   * Builds a lock request for one operation. Strings become UTF-8 string objects, with null stored
   * as empty, and chars become one-character objects. The int returned by
   * EnquLocktableGranule.addListToStream fills the last data field. Throws EnquConvException on a
   * size mismatch or an encoding failure; result slots 3 to 5 stay null.
   */
  public static byte[][] convToUniStream(
    char   operationCode,
    int    lockMode,
    boolean waitAnswer,
    int    requestId,
    String ownerName,
    String clientName, 
    char   dirConnector,             
    String tableName, 
    String hostName, 
    String appName, 
    String interruptCallID_k,        
    EnquLocktableGranule[] granuleList,
    boolean withStatistic
  ) throws EnquConvException {
    
    String methodeName = "convToUniStream";

    
    EnquConvOutStream headS  = new EnquConvOutStream(headSize);
    EnquConvOutStream dataS  = new EnquConvOutStream(requestSize);
    EnquConvOutStream objS   = new EnquConvOutStream();
    
    // Version, then a size placeholder that is overwritten once the object area's length is known.
    headS.addInt(0x100);
    headS.addInt(0);
    headS.add(ROOT_EYECATCHER);
    headS.addByte(BIG_ENDIAN);
    headS.addByte((byte)    3);
    headS.addByte(MSGTYPE_REQUEST);
    headS.addByte((byte)   72);
    headS.addInt(requestId);
    headS.addByte(DATA_REQUEST);
    // The statistics operation itself asks for STAT_REQUEST_F and any other operation asks for
    // STAT_REQUEST_H; without withStatistic the byte stays STAT_DEFAULT.
    if ( withStatistic ) {
      if ( operationCode == EnquLocktableClient.EnqOpCode_STATISTICS )
        headS.addByte(STAT_REQUEST_F);
      else
        headS.addByte(STAT_REQUEST_H);
    } else
      headS.addByte(STAT_DEFAULT);
    headS.addByte((byte)  '=');
    headS.addByte((byte)  '>');
    // Data offset: the data block starts right after the header. The second offset field, for
    // statistics, is zero in a request.
    headS.addInt(headSize);
    headS.addInt(0);

    // Eight-byte prefix of the data block: its own length, its type code, a zero byte and a
    // two-character marker.
    dataS.addInt(requestSize);
    dataS.addByte(TYPE_REQUEST);
    dataS.addByte((byte)0);
    dataS.addByte((byte)'R');
    dataS.addByte((byte)'>');
    dataS.addInt(1);
    dataS.addByte((byte)operationCode);
    // Pads the one-byte code to a four-byte boundary, so lockMode starts at data offset 16.
    dataS.addDummy(3);
    dataS.addInt(lockMode);
    if (waitAnswer) {
      dataS.addInt(WAIT_ANSWER);
    } else {
      dataS.addInt(NO_WAIT_ANSWER);
    }
    // object offsets are relative to the start of the header
    dataS.addInt(headSize + requestSize + objS.addCharObj ('@'));
    // Three zero ints fill data offsets 28 to 39, which keeps the owner name offset at 40 and the
    // granule field at 68.
    dataS.addInt(0, 3);
    dataS.addInt(headSize + requestSize + objS.addStringObj(ownerName));
    dataS.addInt(headSize + requestSize + objS.addStringObj(clientName));
    dataS.addInt(headSize + requestSize + objS.addCharObj(dirConnector));
    dataS.addInt(headSize + requestSize + objS.addStringObj(tableName));
    dataS.addInt(headSize + requestSize + objS.addStringObj(hostName));
    dataS.addInt(headSize + requestSize + objS.addStringObj(appName));
    dataS.addInt(headSize + requestSize + objS.addStringObj(interruptCallID_k));
    dataS.addInt(EnquLocktableGranule.addListToStream(granuleList, objS, headSize + requestSize));

    // Both blocks have fixed sizes; a missing or extra write in the code above shows up here as an
    // exception instead of a misaligned message.
    if (headS.size() != headSize)   
      throw new EnquConvException (
        methodeName + 
        ": invalid head size (" + headS.size() + "<>" + headSize + ")");
    if (dataS.size() != requestSize)
      throw new EnquConvException (
        methodeName +
        ": invalid query size (" + dataS.size() + "<>" + requestSize + ")");
    
    byte[][] reqS = new byte[6][];
    
    reqS[0]   = objS.toByteArray();
    reqS[1]   = dataS.toByteArray();
    reqS[2]   = headS.toByteArray();
    // Writes the total message length into the header's size field at offset 4; for example, an
    // object area of 64 bytes gives 36 + 72 + 64 = 172.
    EnquConvOutStream.insertInt(reqS[2], headSize + requestSize + reqS[0].length, 4);
    
    return reqS;
  }
  


 /**
  * Builds the first query for the server's lock list, filtered by owner, client, table and host;
  * seven empty strings fill the string slots ahead of those filters. convToLockList later patches
  * this array in place, so the query position constants must match this layout.
  */
 public static byte[][] convToUniStream(
		    String ownerName,
		    String clientName, 
		    String tableName, 
		    String hostName,
		    int    requestId
		  ) throws EnquConvException {
	
			    String methodeName = "convToUniStream";

			    
			    EnquConvOutStream headS  = new EnquConvOutStream(headSize);
			    EnquConvOutStream dataS  = new EnquConvOutStream(querySize);
			    EnquConvOutStream objS   = new EnquConvOutStream();
			    
			    headS.addInt(0x100);
			    headS.addInt(0);
			    headS.add(ROOT_EYECATCHER);
			    headS.addByte(BIG_ENDIAN);
			    headS.addByte((byte)    3);
			    headS.addByte(MSGTYPE_REQUEST);
			    headS.addByte((byte)   72);
			    headS.addInt(requestId);
			    headS.addByte(DATA_QUERY);
			    headS.addByte(STAT_DEFAULT);
			    headS.addByte((byte)  '=');
			    headS.addByte((byte)  '>');
			    headS.addInt(headSize);
			    headS.addInt(0);

			    dataS.addInt(querySize);
			    dataS.addByte(TYPE_QUERY);
			    dataS.addByte((byte)0);
			    dataS.addByte((byte)'Q');
			    dataS.addByte((byte)'>');
			    
                // The operation at data offset 12 is QUERY_OP_INIT here; convToLockList turns it
                // into QUERY_OP_TX_REQ. The sub-operation follows at 16.
                dataS.addInt(1);   
                dataS.addInt(QUERY_OP_INIT);
                dataS.addInt(QUERY_SUBOP_ALL);
                // server handles, filled in for follow-up requests
                dataS.addInt(0);
                // With the zero int above, this reserves offsets 20 to 35, sized for the 4-byte
                // and 12-byte handles.
                dataS.addInt(0, 3);
                // Three ints of 1 at offsets 36 to 47, then maxInfoRows at 48.
                dataS.addInt(1, 3);
                dataS.addInt(maxInfoRows);

			    // The '@' object offset sits at 52 and three zero ints follow, up to offset 67.
			    dataS.addInt(headSize + querySize + objS.addCharObj('@'));
			    
			    dataS.addInt(0, 3);
			    
                // Seven empty strings at offsets 68 to 95; each is a 13-byte object padded to 16
                // in the object area.
                dataS.addInt(headSize + querySize + objS.addStringObj(""));
                dataS.addInt(headSize + querySize + objS.addStringObj(""));
                dataS.addInt(headSize + querySize + objS.addStringObj(""));
                dataS.addInt(headSize + querySize + objS.addStringObj(""));
                dataS.addInt(headSize + querySize + objS.addStringObj(""));
                dataS.addInt(headSize + querySize + objS.addStringObj(""));
                dataS.addInt(headSize + querySize + objS.addStringObj(""));
			    
			    // The four filter strings fill offsets 96 to 111, which completes the 112 bytes.
			    dataS.addInt(headSize + querySize + objS.addStringObj(ownerName));
			    dataS.addInt(headSize + querySize + objS.addStringObj(clientName));
			    dataS.addInt(headSize + querySize + objS.addStringObj(tableName));
			    dataS.addInt(headSize + querySize + objS.addStringObj(hostName));

			    if (headS.size() != headSize)   
			      throw new EnquConvException (
			        methodeName + 
			        ": invalid head size (" + headS.size() + "<>" + headSize + ")");
			    if (dataS.size() != querySize)
			      throw new EnquConvException (
			        methodeName +
			        ": invalid query size (" + dataS.size() + "<>" + querySize + ")");
			    
			    byte[][] reqS = new byte[6][];
			    
			    reqS[0]   = objS.toByteArray();
			    reqS[1]   = dataS.toByteArray();
			    reqS[2]   = headS.toByteArray();
			    // Patches the total length at header offset 4, as the request encoder does.
			    EnquConvOutStream.insertInt(reqS[2], headSize + querySize + reqS[0].length, 4);
			    
                return reqS;
				  
	}
  

 
 
  /**
   * Decodes the reply to a lock request that starts at bufofs and must run exactly to the end of
   * buf. Returns an EnquCollision read at the data offset; when the statistic byte is
   * STAT_ATTACHED, an EnquStatistic is read as well. A server error reply becomes
   * EnquServerException, and a short read becomes EnquConvException.
   */
  public static EnquCollision convToRespose(
    byte[] buf,
    int    bufofs,
    int    requestId
  ) throws EnquConvException, EnquServerException {
    EnquConvInStream byteStream;
    EnquCollision    logicalResult;
    String methodeName =  "convToRespose";
    try {
      byteStream = new EnquConvInStream(buf, bufofs);
      int version = byteStream.readInt();
      if ( version != 0x100 )
        throw new EnquConvException ( 
          methodeName +
          ": invalid version (" + version + "<>" + 0x100 + ")");
      int size = byteStream.readInt();
      // The header's size field must equal the bytes from bufofs to the end of buf, so trailing
      // bytes are rejected too.
      if ( size != buf.length - bufofs )
        throw new EnquConvException ( 
          methodeName +
          ": invalid size (" + size + "<>" + (buf.length - bufofs) + ")");
      byte[] bList = new byte[ROOT_EYECATCHER_LEN];
      byteStream.read(bList, 0, ROOT_EYECATCHER_LEN);

      for ( int n = 0; n < ROOT_EYECATCHER_LEN; n++ )
        if ( bList[n] != ROOT_EYECATCHER[n] )
          throw new EnquConvException ( 
            methodeName +
            ": invalid eyecatcher (" + 
            bList + "<>" + ROOT_EYECATCHER + ")");
      // Skips the endianness byte and the byte after it unchecked.
      byteStream.skip(2);

      int msgType = byteStream.read();
      if ( msgType != MSGTYPE_RESPONSE )
        throw new EnquConvException ( 
          methodeName +
          ": invalid msg type (" + msgType + "<>" + MSGTYPE_RESPONSE + ")");
      byteStream.skip(1);

      int msgId = byteStream.readInt();
      if ( msgId != requestId )
        throw new EnquConvException ( 
          methodeName +
          ": invalid request id (" + msgId + "<>" + requestId + ")");
      byte dataType = (byte)byteStream.read();
      byte statistic = (byte)byteStream.read();
      if ( dataType != DATA_RESPONSE && dataType != DATA_SRV_ERROR )
        throw new EnquConvException ( 
          methodeName +
          ": invalid response type (" + dataType + "<>" + DATA_RESPONSE + ")");
      // Skips the two marker bytes at header offsets 22 and 23.
      byteStream.skip(2);
      // Stored offsets count from the message start, so adding bufofs gives a position in buf;
      // with bufofs 10 and a stored 36, dataOffsA is 46.
      int dataOffsA = byteStream.offset + byteStream.readInt();
      int statOffsA = byteStream.offset + byteStream.readInt(); 
      // Exactly 36 header bytes must have been read by now.
      if ( byteStream.available() != buf.length - bufofs - headSize )
        throw new EnquConvException ( 
          methodeName +
          ": internal status error");
      // buf.length minus available() is the current position in buf. An offset behind it is
      // rejected, because skip only moves forward.
      if ( (buf.length - byteStream.available()) > dataOffsA )
        throw new EnquConvException ( 
          methodeName +
          ": internal status error");
      // Moves to the data block; in the usual case the position is already 46 with dataOffsA 46,
      // so this skips 0 bytes.
      byteStream.skip(dataOffsA - (buf.length - byteStream.available()));
      
      // The error is raised only after positioning, so EnquServerException reads its details from
      // the data block.
      if ( dataType == DATA_SRV_ERROR )
        throw new EnquServerException ( byteStream );

      logicalResult = new EnquCollision( byteStream );
      // Only the exact STAT_ATTACHED value leads to reading a statistic block; any other value
      // leaves Statistic unassigned.
      if ( statistic == STAT_ATTACHED ) {
        // The statistic offset may not lie behind the point where EnquCollision stopped reading.
        if ((buf.length - byteStream.available()) > statOffsA)
          throw new EnquConvException ( 
            methodeName +
            ": internal status error");
        byteStream.skip(statOffsA - (buf.length - byteStream.available()));
        logicalResult.Statistic = new EnquStatistic ( byteStream );
      }
    } catch ( IOException e ) {
      // EOFException from a read past the end of buf is an IOException and ends up here.
      throw new EnquConvException ( 
        methodeName +
        ": input data to small");
    }
    
    return logicalResult;
  }
  
  
  /**
   * Decodes one chunk of a lock-list reply, appends entries to locks through
   * EnquLocktableEntry.createLockEntries, and returns whether the list is complete. reqBuf must be
   * the array built by the query encoder; while entries remain, it is rewritten in place to ask
   * for the next chunk.
   */
  public static boolean convToLockList(
    byte[] buf,
    int    bufofs,
    int    requestId,
    ArrayList locks,
    byte[][]  reqBuf
  ) throws EnquConvException, EnquServerException {
    EnquConvInStream byteStream;
    boolean          listComplete;
    String           methodeName =  "convToLockList";
    try {
      byteStream = new EnquConvInStream(buf, bufofs);
      int version = byteStream.readInt();
      if ( version != 0x100 )
        throw new EnquConvException ( 
          methodeName +
          ": invalid version (" + version + "<>" + 0x100 + ")");
      int size = byteStream.readInt();
      if ( size != buf.length - bufofs )
        throw new EnquConvException ( 
          methodeName +
          ": invalid size (" + size + "<>" + (buf.length - bufofs) + ")");
      byte[] bList = new byte[ROOT_EYECATCHER_LEN];
      byteStream.read(bList, 0, ROOT_EYECATCHER_LEN);

      for ( int n = 0; n < ROOT_EYECATCHER_LEN; n++ )
        if ( bList[n] != ROOT_EYECATCHER[n] )
          throw new EnquConvException ( 
            methodeName +
            ": invalid eyecatcher (" + 
            bList + "<>" + ROOT_EYECATCHER + ")");
      byteStream.skip(2);

      int msgType = byteStream.read();
      if ( msgType != MSGTYPE_RESPONSE )
        throw new EnquConvException ( 
          methodeName +
          ": invalid msg type (" + msgType + "<>" + MSGTYPE_RESPONSE + ")");
      byteStream.skip(1);

      int msgId = byteStream.readInt();
      if ( msgId != requestId )
        throw new EnquConvException ( 
          methodeName +
          ": invalid request id (" + msgId + "<>" + requestId + ")");
      byte dataType = (byte)byteStream.read();
      byte statistic = (byte)byteStream.read();
      if ( dataType != DATA_LOCK_ENTRIES && dataType != DATA_SRV_ERROR )
        throw new EnquConvException ( 
          methodeName +
          ": invalid response type (" + dataType + "<>" + DATA_LOCK_ENTRIES + ")");
      // Lock-list replies may not carry statistics; any nonzero flag is rejected.
      if ( statistic != STAT_DEFAULT )
        throw new EnquConvException ( 
          methodeName +
          ": statistic attached");
      byteStream.skip(2);
      int dataOffsA = byteStream.offset + byteStream.readInt();
      int statOffsA = byteStream.offset + byteStream.readInt(); 
      if ( byteStream.available() != buf.length - bufofs - headSize )
        throw new EnquConvException ( 
          methodeName +
          ": internal status error");
      if ( (buf.length - byteStream.available()) > dataOffsA )
        throw new EnquConvException ( 
          methodeName +
          ": internal status error");
      byteStream.skip(dataOffsA - (buf.length - byteStream.available()));
      
      if ( dataType == DATA_SRV_ERROR )
        throw new EnquServerException ( byteStream );

      // Sized to match the 4-byte and 12-byte handle slots at query offsets 20 and 24;
      // createLockEntries fills them.
      byte[] serverHandle1 = new byte[4];
      byte[] serverHandle2 = new byte[12];
      
      listComplete = EnquLocktableEntry.createLockEntries(
        byteStream, 
        locks,
        serverHandle1, 
        serverHandle2 
      );
      
      // Turns the query into a follow-up. The field lengths do not change, so the header's total
      // size stays correct.
      if ( !listComplete ) {
        EnquConvOutStream.insertInt ( reqBuf[1], 
          QUERY_OP_TX_REQ, queryOpPos );
        System.arraycopy(serverHandle1, 0, 
          reqBuf[1], queryServHdl1Pos, 4 );
        System.arraycopy(serverHandle2, 0, 
          reqBuf[1], queryServHdl2Pos, 12 );
        // The byte goes up by one on each follow-up and wraps from 127 to -128.
        reqBuf[1][queryFillByte2Pos]++;
        // Clears slots 3 onward so that only header, data and object area remain.
        for (int nI = 3; nI < reqBuf.length; nI++)
          reqBuf[nI] = null;
      }

    } catch ( IOException e ) {
      throw new EnquConvException ( 
        methodeName +
        ": input data to small");
    }
    
    return listComplete;
  }
  
}
