package com.sap.bc.krn.enqu;

/**
  * Interface LogHandler used to deal with all kinds of events
  */

public interface LogHandler {

 /**
  * Receives all output of the ADM layer and the read thread as fully formatted strings.
  */
 public void logTrace(int level,String trace);
 public void logInfo(String info);
 public void logError(String error);

}
