/*
 * Hands one response from a receiving thread to a waiting thread: getResponse blocks on this
 * object until putResponse stores a message and calls notify, and a null result becomes an
 * exception.
 */
package com.sap.bc.krn.enqu;

/* Used to block out the thread, which has the receive waiting */
 
class NotificationObject extends ReceiveHandle {
    
 private EncomiMessage response;
    
 public NotificationObject() {
  response = null;
 }
  
 protected synchronized EncomiMessage getResponse() throws EnquException {

  long timeout = 300000;
  if ( response == null ) {
   long currenttime = System.currentTimeMillis();
   long endtime = currenttime + timeout;
   while ( currenttime < endtime ) {
    try {
     wait(timeout);
     break;
    }
    catch(Exception e) {
     currenttime = System.currentTimeMillis();
     // Adding 1 keeps the timeout positive, since wait(0) would wait with no limit; for example, 0
     // ms left gives 1.
     timeout = endtime - currenttime + 1;
    }
   }
  }
  if ( response == null ) {
   String errtext = "NotificationObject: timeout expired (120s)";   
   throw new EnquCommException(errtext);
  }
  return response;
 }

 protected synchronized void putResponse(EncomiMessage response) {
  this.response = response;
  notify();
 }
  
}
