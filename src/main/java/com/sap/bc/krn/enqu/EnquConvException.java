/*
 * Signals malformed message data or UTF-8 conversion failures, passing only a description.
 */
package com.sap.bc.krn.enqu;

public class EnquConvException extends EnquSystemException {
    EnquConvException(String descr) {
      super(descr);
    }
  
}
