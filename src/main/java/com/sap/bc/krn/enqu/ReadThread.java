package com.sap.bc.krn.enqu;

import java.util.HashMap;
import java.util.Map;

/* The read thread is sitting on the connection and tries to receive
   * messages and distribute them to the right blocked cnxint threads
   */

class ReadThread implements Runnable {
 
 private Map pending_clients;
 
 private EnccliMultiplexHandle handle;
 
 volatile boolean stopflag;
 
 protected ReadThread(EnccliMultiplexHandle handle) {
  stopflag = false;
  this.handle = handle;
  pending_clients = new HashMap();
 }

 /**
  * Reconnects if needed, receives one message and hands it to the waiter registered under its id.
  * stopflag is checked at the top and between reconnects, so a blocked receive delays stopping.
  */
 public void run() {
  
  String errtext;
  
  EncomiHandle.loghandler.logInfo("ReadThread: started");
  
  while ( true ) {
   
   if ( stopflag ) {
    EncomiHandle.loghandler.logInfo("ReadThread: I shall quit");
    return; 
   }
   
   byte conn_status = handle.getState();
   
   // Any state other than established triggers a reconnect before the next receive.
   if ( conn_status != EncomiHandle.STATE_ESTABLISHED ) {
    int loopcount = 0;
    EncomiHandle.loghandler.logInfo("ReadThread: not connected:try to "
                                    +"establish connection to enqueue server");
    // Retries every 2 s until stopped or interrupted, logging on attempts 1, 11, 21 and so on.
    while ( ! stopflag ) {
     loopcount++;
     try {
      handle.connect();
      break;
     }
     catch(Exception e) {
      if ( loopcount % 10 == 1 ) {
       errtext = "ReadThread: failed to connect to server "+loopcount+" times";
       EncomiHandle.loghandler.logError(errtext);
      }
      try {
       Thread.sleep(2000);
      }
      catch(InterruptedException ex) {
       stopflag = true;
      }
     }
    }
    if ( stopflag ) {
     continue;
    }
    EncomiHandle.loghandler.logInfo("ReadThread: connection established");
   }
  
   EncomiMessage response;
   
   EncomiHandle.loghandler.logInfo("ReadThread: receive message");
   
   try {
    response = handle.receive(null);
    EncomiHandle.loghandler.logInfo("ReadThread: message received");
   }
   
   catch(Exception e) {
    errtext = "ReadThread: receive failed ("+e.getMessage()+"), flush "
             +"pending responses";
    EncomiHandle.loghandler.logError(errtext);
    // A failed receive shuts the connection and releases every waiter with null, so they throw at
    // once instead of waiting out their timeout.
    handle.Shutdown(EncomiHandle.MODE_UNIQ,0);
    flush();
    continue;
   }
   
   Integer id_obj = new Integer(response.getId());
   NotificationObject wait_object = null;
   
   // The removal runs under the lock because register is called from client threads.
   synchronized(this) {
    wait_object
     = (NotificationObject) pending_clients.remove(id_obj);
   }
   
   // A response whose id has no registered waiter is logged and dropped.
   if ( wait_object == null ) {
    EncomiHandle.loghandler.logError("ReadThread: no pending thread for"
                                     +"ID "+id_obj);
    continue;
   }
   
   EncomiHandle.loghandler.logInfo("ReadThread: wakeup thread for id "
                                   +id_obj);
   
   wait_object.putResponse(response);
  
  }
  
 }
 
 /**
  * A waiter must be registered before its response arrives, or the response is dropped.
  * Registering the same id again replaces the earlier waiter.
  */
 protected synchronized void register(NotificationObject object,int id) {
  
  EncomiHandle.loghandler.logInfo("ReadThread: put "+id);
  Integer id_obj = new Integer(id);
  pending_clients.put(id_obj,object);
 }

 private synchronized void flush() {
  Object[] wait_objects = pending_clients.values().toArray();
  for ( int i=0; i<wait_objects.length; i++ ) {
   NotificationObject wait_object = (NotificationObject) wait_objects[i];
   wait_object.putResponse(null);
  }
  pending_clients.clear();
 }
 
 public void Halt(){
  stopflag = true;
 }

}
