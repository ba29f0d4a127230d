package com.sap.bc.krn.enqu;

/**
  * ReceiveHandle - blocks out a thread, until the
  * response for a request has arrived
  */

class ReceiveHandle {

 /**
  * An empty base type; NotificationObject extends it to block a thread until its response arrives.
  */
 ReceiveHandle() { }
      
}
