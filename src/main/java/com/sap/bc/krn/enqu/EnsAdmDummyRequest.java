/*
 * Sends a header-only dummy administration request, over a given connection or the shared
 * multiplexed handle, and logs the server's return code. Each constructor runs the whole round
 * trip; Test sets up both layers first and then builds a request without a connection.
 */
package com.sap.bc.krn.enqu;

public class EnsAdmDummyRequest extends EnsAdmRequest {

 private EnsAdmDummyRequest(EnccliHandle connection) throws EnquException {
  
  super(connection,OPCODE_DUMMY);
  
  loghandler.logInfo("EnsAdmDummyRequest: created dummy request ("+getLen()+
                                   " bytes)");
  
  // The buffer is sized to the header alone, because the dummy request has no payload;
  // fillNetHeader inside doRequest writes into it, so it must exist first.
  netdata = new byte [getLen()];
  
  loghandler.logInfo("EnsAdmDummyRequest: now do the request");
  
  // The returned payload is dropped; afterwards getRC holds the server's return code.
  doRequest();
  
  loghandler.logInfo("EnsAdmDummyRequest: request succeeded with rc = "+getRC());
  
 }
 
 private EnsAdmDummyRequest() throws EnquException {
  
  super(OPCODE_DUMMY);
  
  loghandler.logInfo("EnsAdmDummyRequest: created dummy request ("+getLen()+
                                   " bytes)");
  
  netdata = new byte [getLen()];
  
  loghandler.logInfo("EnsAdmDummyRequest: now do the request");
  
  doRequest();
  
  loghandler.logInfo("EnsAdmDummyRequest: request succeeded with rc = "+getRC());
  
 }
 
 static void Test(String host,String port){
 
  String errtext;

  /* initialize communication */

  try {
   EnsAdmRequest.Initialize();
   // The request below has no connection, so it goes through this handle, which must be set up
   // first.
   EnccliMultiplexHandle.Initialize(host,port,null,1,loghandler,"Java ADM test client");
  }
  catch(Exception e) {
   errtext = "EnsAdmTest: failed to initialize ("+e.getMessage()+")";
   loghandler.logError(errtext);
   e.printStackTrace();
   return;
  }
  
  loghandler.logInfo("EnsAdmTest: initialisation done");
  
  loghandler.logInfo("EnsAdmTest: do the dummy ADM request");
  
  EnsAdmDummyRequest request;
  
  try {
   request = new EnsAdmDummyRequest();
  }
  catch(Exception e) {
   errtext = "EnsAdmTest: failed to process the ADM dummy request ("+e.getMessage()+")";
   loghandler.logError(errtext);
   e.printStackTrace();
   return;
  }
  
  loghandler.logInfo("EnsAdmTest: dummy ADM request succeesed with rc = "+request.getRC());

 }
   
}
