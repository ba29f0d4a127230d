package com.sap.bc.krn.enqu;

/**
 * EnsAdmRequest - Administration requests to the Enqueue service
 */

public class EnsAdmRequest {
 
 /**
  * Initialize the ADM-layer. The request constructors call this on demand
  * if it has not been done yet.
  */
  
 public static synchronized void Initialize(LogHandler loghandler) throws EnquException {

  // Later calls return early, so the first log handler stays in effect; the no-argument form
  // cannot replace it.
  if ( initialized ) {
   return;
  }
  
  EnsAdmRequest.loghandler = loghandler;

  /* convert eyecatcher strings to UTF8 */

  try {
   // Responses are compared with these bytes one by one, so conversion must happen before any
   // request is built.
   EYE_GLOBANF = EYE_GLOBANF_STR.getBytes("UTF8");
   EYE_GLOBEND = EYE_GLOBEND_STR.getBytes("UTF8");
   EYE_HEADEND = EYE_HEADEND_STR.getBytes("UTF8");
   EYE_DATAEND = EYE_DATAEND_STR.getBytes("UTF8");
  }
  catch(Exception e) {
   String s= "EnsAdmRequest: Failed to convert eye-catchers"+
                      "to network format ("+e.getMessage()+")";
   loghandler.logError(s);
   // initialized stays false on failure, so the next constructor call retries.
   throw new EnquCommException(s);
  }
    
  /* ready */

  initialized = true;
  loghandler.logInfo("EnsAdmRequest: initialisation done");

 }

 public static void Initialize() throws EnquException {
  Initialize(new DefaultLogHandlerImpl());
 }
 
 /* Accessor methods for communication access */
 
 public int getLen() {
  return len;
 }

 public byte getFlags() {
  return flags;
 }

 public int getRC() {
  return rc;
 }
 
 public byte[] getNetData() {
  return netdata;
 }
 
 public EnccliMessage getResponse() {
  return response;
 }
 
 public EnccliHandle getConnection() {
  return connection;
 }
 
 protected EnsAdmRequest(EnccliHandle connection,byte opcode) throws EnquException {

  if ( ! initialized ) {
   Initialize();
  }

  // The opcode must lie in 0..OPCODE_MAX (5); anything else throws before any field is set.
  if ( opcode < 0 || opcode > OPCODE_MAX ) {
   String s = "EnsAdmRequest: Invalid opcode "+opcode;
   loghandler.logError(s);
   throw new EnquCommException(s);
  }

  this.opcode = opcode;

  // The length starts as header size only, 4+1+4+1+1+4+4 = 19 bytes, and is sent as the total
  // length.
  len = getNetHeaderSize();

  flags = synchronous_flag;
  
  rc = 0;
  
  // The connection must not be null, because the log line below calls getLocalName on it.
  this.connection = connection;

  loghandler.logInfo("EnsAdmRequest: created base request for opcode "+this.opcode+
                                   " on connection "+this.connection.getLocalName());
 }

 protected EnsAdmRequest(byte opcode) throws EnquException {

  if ( ! initialized ) {
   Initialize();
  }

  if ( opcode < 0 || opcode > OPCODE_MAX ) {
   String s = "EnsAdmRequest: Invalid opcode "+opcode;
   loghandler.logError(s);
   throw new EnquCommException(s);
  }

  this.opcode = opcode;

  len = getNetHeaderSize();

  flags = synchronous_flag;
  
  rc = 0;
  
  // A null connection sends doRequest through the static multiplex handle.
  connection = null;

  loghandler.logInfo("EnsAdmRequest: created base request for opcode "+this.opcode);
 }

 /**
  * With EYE_LEN = 4 this gives 4+1+4+1+1+4+4 = 19 bytes.
  */
 private static int getNetHeaderSize() {
  int netheadersize = EYE_LEN +          /* length of 1st eyecatcher */
                      1 +                /* length of version        */
                      4 +                /* length of length field   */
                      1 +                /* length of opcode field   */
                      1 +                /* length of flags field    */
                      4 +                /* length of rc field       */
                      EYE_LEN;           /* length of 2nd eyecatcher */

  return netheadersize;
 }
 
 /* process the administrative request. This is done by filling in the
    * network header, doing a management service call, and extracting
    * the returned network header
    */
   
 protected byte[] doRequest() throws EnquException {

  loghandler.logInfo("EnsAdmRequest: prepare network header");
   
  // netdata must already hold at least getNetHeaderSize() bytes, or the copies in fillNetHeader
  // throw.
  fillNetHeader();

  if ( connection == null ) {
   loghandler.logInfo("EnsAdmRequest: do request "+this.opcode+" with "+len+" bytes");
  }
  else {
   loghandler.logInfo("EnsAdmRequest: do request "+this.opcode+" with "+len+
                      " bytes on "+connection.getLocalName());
  }

  // Only the first of the three buffers is filled; the other two stay null.
  byte[][] buffers = new byte[3][];
  buffers[0] = netdata;
  
  if ( connection == null ) {
   response = EnccliMultiplexHandle.doAdmRequest_static(buffers);
  }
  else {
   response = connection.doAdmRequest(buffers);
  }
  
  loghandler.logInfo("EnsAdmRequest: request done, extract net header");
  
  // After this call, len and rc hold the response's values, not the request's.
  return extractNetHeader();
 }
 
 /* Get the common network header */
 
 private byte[] extractNetHeader() throws EnquException {

  String s;
  byte[] data;
  int offset = response.getOffset();

  data = response.getData();
  
  byte[] eye = new byte[EYE_LEN];
  
  /* get and check the data length */
   
  int available = data.length - offset;
  
  // The size check comes first so that every fixed-position read below stays inside the array.
  if ( available < getNetHeaderSize() ) {
   s = "EnsAdmRequest: data too small ("+(data.length - offset)+
                       "/"+getNetHeaderSize()+")"; 
   loghandler.logError(s);
   throw new EnquCommException(s);
  }
   
  loghandler.logInfo("EnsAdmRequest: get response with "+available+" bytes");

  /* get and check the eyecatcher at the begin of header */

  for ( int i=0; i < EYE_LEN; i++ ) {
   if ( data[offset+i] != EYE_GLOBANF[i] ) {   
    s =  "EnsAdmRequest: begin eye-catcher destroyed ("+data[offset]+
                         "/"+data[offset+1]+"/"+data[offset+2]+
                         "/"+data[offset+3]+")";
    loghandler.logError(s);
    throw new EnquCommException(s);
   }
  }
  
  /* get and check the eyecatcher at the end of header */
    
  offset += EYE_LEN+1+4+1+1+4;
  
  // offset now points at the end eye-catcher, 15 bytes past the start of the header.
  for ( int i=0; i < EYE_LEN; i++ ) {
   if ( data[offset+i] != EYE_GLOBEND[i] ) {   
    s =  "EnsAdmRequest: begin eye-catcher destroyed ("+data[offset]+
                         "/"+data[offset+1]+"/"+data[offset+2]+
                         "/"+data[offset+3]+")";
    loghandler.logError(s);
    throw new EnquCommException(s);
   }
  }
  
  /* eyecatchers are ok. Now check the rest of the header */
  
  int pos = response.getOffset()+EYE_LEN;
  
  // pos skips only the begin eye-catcher, so the version is the next byte.
  if ( data[pos] != VERSION ) {
   s = "EnsAdmRequest: invalid version ("+data[pos]+"/"+VERSION+")"; 
   loghandler.logError(s);
   throw new EnquCommException(s);
  }
  
  pos++;
    
  len = EnquTools.getInt(data,pos);
  
  // The total length stated in the response must equal the bytes received from the offset on.
  if ( len != available ) {
   s = "EnsAdmRequest: invalid length ("+len+"/"+netdata.length+")"; 
   loghandler.logError(s);
   throw new EnquCommException(s);
  }
  
  pos += 4;
  
  // The opcode and flags in the response are skipped, not checked.
  pos++;  /* opcode */
  pos++;  /* flag   */
  
  rc = EnquTools.getInt(data,pos);
  
  loghandler.logInfo("EnsAdmRequest: rc = "+rc);
  
  pos += 4;  
  
  // This local array shadows the netdata field, which keeps the request bytes. The payload
  // follows the header, which starts at the response's offset.
  byte[] netdata = new byte[available-getNetHeaderSize()];
  
  System.arraycopy(data,response.getOffset()+getNetHeaderSize(),netdata,0,netdata.length);

  loghandler.logInfo("EnsAdmRequest: return "+netdata.length+" bytes");
  
  return netdata; 
 } 
  
 /* Copy the common network header into the interface buffer */
 
 private void fillNetHeader() throws EnquException {

  // The field order here must match the reads in extractNetHeader: begin eye-catcher, version,
  // length, opcode, flags, rc, end eye-catcher.
  int pos = 0;

  /* eyecatcher */

  System.arraycopy(EYE_GLOBANF,0,netdata,pos,EYE_LEN);
  pos += EYE_LEN;

  /* version */

  netdata[pos] = VERSION;
  pos++;

  /* len */

  EnquTools.putInt(netdata,pos,len);
  pos += 4;

  /* opcode */

  netdata[pos] = opcode;
  pos++;

  /* flags */

  netdata[pos] = flags;
  pos++;

  /* rc */

  EnquTools.putInt(netdata,pos,rc);
  pos += 4;

  /* eyecatcher */

  System.arraycopy(EYE_GLOBEND,0,netdata,pos,EYE_LEN);
  pos += EYE_LEN;

  // This check catches any layout change that is not mirrored in getNetHeaderSize.
  if ( pos != getNetHeaderSize() ) {
   String s = "Size error when copying ADM header ("+pos+
              "/"+getNetHeaderSize()+")";
   loghandler.logError(s);
   throw new EnquCommException(s);
  }

 }

 /* initialization status */
  
 private static boolean initialized = false;
  
 /* log handler */
  
 protected static LogHandler loghandler;
 
 /* version */

 protected static byte VERSION = 1;

 /* eyecatchers */

 private static final int EYE_LEN = 4;

 /**
  * Each string must encode to exactly EYE_LEN bytes in UTF-8, because copies and comparisons use
  * EYE_LEN.
  */
 private static final String EYE_GLOBANF_STR = "#EAA";
 private static final String EYE_GLOBEND_STR   = "#EAE";
 private static final String EYE_HEADEND_STR   = "#EAH";
 private static final String EYE_DATAEND_STR   = "#EAD";

 private static byte[] EYE_GLOBANF = null;
 private static byte[] EYE_GLOBEND = null;
 private static byte[] EYE_HEADEND = null;
 private static byte[] EYE_DATAEND = null;
 
 /* administration opcodes */  
   
 protected static byte OPCODE_DUMMY       = 1;
 protected static byte OPCODE_SHUTDOWN    = 2;
 protected static byte OPCODE_GETFILE     = 3;
 protected static byte OPCODE_GETREPLSTAT = 4;
 protected static byte OPCODE_STAT        = 5;
 
 /**
  * The constructors reject opcodes above this value, so a new opcode needs this value raised.
  */
 protected static byte OPCODE_MAX = OPCODE_STAT;
 
 /* general flags */
  
 private static byte synchronous_flag        = (byte)  (1 << 0);
   
 /* members */
  
 private byte            opcode;     /* opcode              */
 /**
  * Set to the header size on construction, then overwritten from the response header.
  */
 private int             len;        /* total length in bytes    */
 private byte            flags;      /* synchronous or asynch.   */
 private int             rc;         /* return code         */
 
 protected byte[]       netdata;    /* request network data     */ 
 
 protected EnccliMessage response;   /* response to the request  */
  
 private EnccliHandle connection;   /* server connection        */
  
}
