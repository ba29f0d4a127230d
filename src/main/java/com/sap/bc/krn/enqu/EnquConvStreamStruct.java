/*
 * Type codes for the fifth byte of a data block, which follows its four-byte length.
 */
package com.sap.bc.krn.enqu;

interface EnquConvStreamStruct {

  byte TYPE_REQUEST      = 16;
  byte TYPE_RESPONSE     = 17;
  byte TYPE_QUERY        = 18;
  byte TYPE_LOCK_ENTRIES = 19;
  byte TYPE_STATISTIC    = 20;
  byte TYPE_SRV_ERROR    = 21;
    
}
