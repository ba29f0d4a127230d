package com.sap.bc.krn.enqu;

import java.io.Serializable;

/**
 * Enque Communications Message class
 *
 * The message is sent as several chunks followed by an own
 * header chunk.
 *
 * On the receiving site, try to check everything.
 *
 **/
public class EncomiMessage implements Serializable {

    // Enque Communications Magic Constnats
    public static final int   MAGIC     = 0xabcde123; // magic
    /**
     * Header layout: magic 0-3, id 4-7, len 8-11, fraglen 12-15, then one byte each for
     * destination 16, opcode 17, more_frag 18 and type 19. That is 20 bytes.
     */
    public static final int   NET_HDR_LEN = 20;       // total length of header

    // Enque Communications Message Destinations
    public static final byte DEST_NONE         = 0;
    public static final byte DEST_ENQUE_SYNC   = 1;
    public static final byte DEST_ENQUE_ASYN   = 2;
    public static final byte DEST_SERVER_ADM   = 3; // srver administration
    public static final byte DEST_ENQUE_RESP   = 4; // enque response
    public static final byte DEST_STATUS       = 5; // status
    public static final byte DEST_OAM          = 6; // operation, admin, maint
    public static final byte DEST_ENQ_TO_REP   = 7; // enque to replication
    public static final byte DEST_REP_TO_ENQ   = 8; // replication to enque
    public static final byte DEST_ABORT        = 9; // message to write abort
    /**
     * Must equal the highest DEST_ constant, since both the send and the receive range checks use
     * it.
     */
    private final static byte DEST_MAX =         9; // internal stuff

    // Enque Communications Message Types
    public static final byte TYPE_SYNC_REQ     = 0;
    public static final byte TYPE_ASYN_REQ     = 1;
    public static final byte TYPE_RESPONSE     = 2;
    /**
     * Must equal the highest TYPE_ constant, since setType and the receive check use it.
     */
    private final static byte TYPE_MAX =         2; // internal stuff

    public static String getDestinationText(byte dest) {
        switch(dest) {
        case DEST_NONE:           return "none";
        case DEST_ENQUE_SYNC:     return "synchronous enque";
        case DEST_ENQUE_ASYN:     return "asynchronous enque";
        case DEST_SERVER_ADM:     return "server administration";
        case DEST_ENQUE_RESP:     return "enque response";
        case DEST_STATUS:         return "status";
        case DEST_OAM:            return "OAM";
        case DEST_ENQ_TO_REP:     return "enque to replication";
        case DEST_REP_TO_ENQ:     return "replication to enque";
        case DEST_ABORT:          return "abort message";
        }
        return new String("unknown ("+dest+")");
    }

    public static String getTypeText(byte type) {
        switch(type) {
        case TYPE_SYNC_REQ: return "synchronous request";
        case TYPE_ASYN_REQ: return "asynchronous request";
        case TYPE_RESPONSE: return "response";
        }
        return new String("unknown ("+type+")");
    }



    // globals
    private static int glob_id = 0; // start at 0, wraps around on overflow

    /**
     * Fetched once by the first constructor. setType and setOpcode rely on it already being set.
     */
    private static LogHandler loghandler = null;

    // attributes
    private int   magic;       // magic constant 0xabcde123
    private byte  destination; // destination service
    private byte  type;        // type of request
    private byte  opcode;      // some optional code
    private int   id;          // ID of message
    private int   len;         // total message length
    private int   fraglen;     // length of this fragment
    private int   datasize;    // total size of the cargo in senddata
    private byte  more_frag;   // more fragments following? 1 = yes

    // arrays of data (send)
    private byte[][] senddata; // data in a number of arrays
    // receive
    private byte[] recvdata;   // data as single array
    private int    offset;     // data starts at this offset in recvdata


    /**
     * Message created to be sent to the network.
     *
     * @exception EnquException if something goes wrong
     */
    public EncomiMessage(byte[][] data, byte dest)
        throws EnquException {
        // get logger
        if (loghandler == null) {
            loghandler = EncomiHandle.getLogHandler();
        }

        // set static header data
        magic       = MAGIC;
        // The ID is drawn before the destination check, so a rejected message still uses up an ID.
        id          = GetNextId(); // Set ID of new message
        destination = dest;
        // Bytes are signed, so values from 128 up arrive negative and are rejected by the lower
        // bound.
        if (destination < 0 || destination > DEST_MAX) {
            String text = "Encomi: invalid destination "+destination+
                           " for message";
            loghandler.logError(text);
            throw new EnquCommException(text);
        }
        // defaults for optional and less important vars
        type    = TYPE_SYNC_REQ;
        opcode  = 0;
        more_frag = 0;   // no more fragments following

        // for checking, run through data and calculate the total lengths
        // and handle null-references at the end.
        datasize  = 0;
        loghandler.logInfo("Encomi: get data with "+data.length+" chunks");
        int i;
        // Stops at the first null chunk. Chunks after it are not counted and will not be seen by
        // putMessageToNet either.
        for (i = 0; i < data.length; i++) {
            if(data[i] == null) {
                loghandler.logInfo("  Chunk "+i+" is null");
                break;
            }
            datasize += data[i].length;
            loghandler.logInfo("  Chunk "+i+" has "+data[i].length
                               +" bytes (total = "+datasize+")");
        }

        // both total length and fragment length include the header length
        datasize += NET_HDR_LEN;  // add header length to data
        byte[]   header      = new byte[NET_HDR_LEN];
        byte[][] aligneddata;

        // with or without null-reference inside?
        if (i >= data.length) {
            // no free slot, add three more chunks
            loghandler.logInfo("EncomiMessage: need more than "+i+
                               " data chunks to hold all data");
            aligneddata = new byte[data.length+3][];
            System.arraycopy(data, 0, aligneddata, 0, data.length);
        } else {
            // use the supplied chunks up to the first null
            aligneddata = new byte[data.length][];
            System.arraycopy(data, 0, aligneddata, 0, i);
        }
        // The header must sit directly before the first null, because putMessageToNet looks for it
        // there.
        aligneddata[i] = header; // append own header chunk

        // datasize has grown, set to value of this fragment
        fraglen = len = datasize;
        senddata = aligneddata;
        // The count excludes the header chunk.
        loghandler.logInfo("EncomiMessage: Message with "+len+" bytes in "+
                           i+" packages created");

        logInfo();
    }

    /**
     * Message received from the network.
     *
     * @exception EnquException if something goes wrong
     */
    public EncomiMessage(byte[] data)
        throws EnquException {
        // get logger
        if (loghandler == null) {
            loghandler = EncomiHandle.getLogHandler();
        }

        // set static header data
        magic       = MAGIC;

        // The byte count actually received. The header's fragment length must match it exactly.
        fraglen   = data.length ;
        datasize  = data.length ;
        recvdata  = data;
        loghandler.logInfo("EncomiMessage: read message with "+fraglen+
                           " bytes");

        // retrieve message length and destination from received data
        getMessageFromNet();

        // set start of real data
        offset = NET_HDR_LEN;
    }

    public byte[][] getSendData() { return senddata; }
    public byte[]   getReceiveData() { return recvdata; }
    public int      getOffset() { return offset; }
    public byte     getDestination() { return destination; }
    public byte     getType() { return type; }
    public byte     getOpcode() { return opcode; }
    public int      getLen() { return len; }
    public int      getFragLen() { return fraglen; }
    public int      getDataSize() { return datasize; }
    public boolean  getMoreFrags() {
      // Any nonzero byte counts as more fragments.
      if (0 == more_frag) { return false; }
      else                { return true; }
    }

    public int      getId() { return id; }

    /**
     * Header bytes are written only in putMessageToNet, so this must be called before that to take
     * effect.
     */
    public void setType(byte t) throws EnquException  {
        if (t < 0 || t > TYPE_MAX) {
            String text = "EncomiMessage: invalid type "+t;
            loghandler.logError(text);
            throw new EnquCommException(text);
        }
        type = t;
    }
    public void setOpcode(byte o) throws EnquException {
        // The same range is enforced for OAM messages on receive.
        if (o < 0 || o > EncomiHandle.OAM_OPCODE_MAX) {
            String text = "EncomiMessage: invalid opcode "+o;
            loghandler.logError(text);
            throw new EnquCommException(text);
        }
        opcode = o;
    }

    public void logInfo() {
        if (senddata != null) {
            loghandler.logInfo("EncomiMessage: to send with "+
                               senddata.length+" data chunks");
            for (int i = 0; i < senddata.length; i++) {
                if (senddata[i] != null) {
                    loghandler.logInfo("   Chunk "+i+": "+
                                       senddata[i].length+" bytes");
                } else {
                    loghandler.logInfo("   Chunk "+i+" is null");
                }
            }
        } else if (recvdata != null) {
            loghandler.logInfo("EncomiMessage: with receive data of "+
                               recvdata.length+" bytes");
        } else {
            loghandler.logInfo("EncomiMessage: no data at all");
        }
    }

    // get next free id
    private static synchronized int GetNextId() { return glob_id++; }


    // put message into sendable array
    public void putMessageToNet()
        throws EnquException {
        byte[] header;
        int    i;

        logInfo();
        header = null;

        // determine the first empty chunk
        for (i = 0; i < senddata.length && senddata[i] != null; i++)
            ;
        // either, the header is the chunk before the first empty one
        if (i < senddata.length) {
            // The first slot is null, so there is no header chunk to fill.
            if (i == 0) {
                String text = "EncomiMessage: not enough data to send";
                loghandler.logError(text);
                throw new EnquCommException(text);
            }
            // The last non-null chunk is taken as the header. It must hold at least NET_HDR_LEN
            // bytes.
            header = senddata[i-1];
            loghandler.logInfo("EncomiMessage: my data in slot "+i);
        } else {
            // or the last chunk is the right one
            header = senddata[senddata.length-1];
            loghandler.logInfo("EncomiMessage: (2) my data in slot "+
                               (senddata.length-1));
        }
        // now header points to a header chunk

        // write the data into the chunk
        EnquTools.putInt(header, 0, magic);
        EnquTools.putInt(header, 4, id);
        EnquTools.putInt(header, 8, len);
        EnquTools.putInt(header, 12, fraglen);
        header[16] = destination;
        header[17] = opcode;
        header[18] = more_frag;
        header[19] = type;
    }

    // retrieve message length and destination from received data
    // here, the message is probably fragmented.
    private void getMessageFromNet()
        throws EnquException {
        byte[] tmp = new byte[4];
        int    iFragLen;

        // Reading bytes 16 to 19 below requires at least NET_HDR_LEN bytes in recvdata.
        if (recvdata.length < NET_HDR_LEN) {
            String text = "EncomiMessage: message too short ("+recvdata.length+"/"+NET_HDR_LEN+")";
            loghandler.logError(text);
            throw new EnquCommException(text);
        }
        magic = EnquTools.getInt(recvdata, 0);
        if (magic != MAGIC) {
            // MAGIC has its top bit set, so both values print as negative decimals.
            String text = "EncomiMessage: invalid magic "+magic+" ("+MAGIC+")";
            loghandler.logError(text);
            throw new EnquCommException(text);
        }

        id         = EnquTools.getInt(recvdata, 4);
        // The total length is not checked against the fragment length.
        len        = EnquTools.getInt(recvdata, 8);
        iFragLen   = EnquTools.getInt(recvdata, 12);

        // check if this fragment fits into the message
        if (iFragLen != fraglen) {
            String text = "EncomiMessage: invalid len in data ("+
                          iFragLen+"/"+fraglen;
            loghandler.logError(text);
            throw new EnquCommException(text);
        }
        destination = recvdata[16];
        opcode      = recvdata[17];
        more_frag   = recvdata[18];
        type        = recvdata[19];

        // and now check if everything fits well
        if (destination < 0 || destination > DEST_MAX) {
            String text = "EncomiMessage: invalid destination "+destination;
            loghandler.logError(text);
            throw new EnquCommException(text);
        }

        // extended check for OAM messages
        if (destination == DEST_OAM) {
            if (opcode < 0 || opcode > EncomiHandle.OAM_OPCODE_MAX) {
                String text = "EncomiMessage: invalid OAM opcode "+opcode;
                loghandler.logError(text);
                throw new EnquCommException(text);
            }
        } else {
            if (type < 0 || type > TYPE_MAX) {
                String text = "EncomiMessage: invalid message type "+type;
                loghandler.logError(text);
                throw new EnquCommException(text);
            }
        }

        loghandler.logInfo("EncomiMessage: fraglen= "+fraglen+" total="+len+
                           " dest:"+getDestinationText(destination)+
                           " type:"+getTypeText(type)+
                           " (opcode:"+
                           EncomiHandle.getOAMOpcodeText(opcode)+")");

    }
}
