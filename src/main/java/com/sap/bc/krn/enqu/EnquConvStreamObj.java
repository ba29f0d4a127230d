/*
 * Type and subtype codes written at bytes 4 and 5 of each typed object, plus the value whose
 * successor gives the four-byte padding unit for string objects.
 */
package com.sap.bc.krn.enqu;

interface EnquConvStreamObj {

  byte TYPE_OBJECT = 0;
  byte TYPE_ARRAY  = 1;
  byte TYPE_INTEGER= 2;
  byte TYPE_STRING = 3;

  byte SUBTYPE_NONE     = 0; 

  byte SUBTYPE_STR_NUC  = 1; 
  byte SUBTYPE_STR_UC   = 2; 
  byte SUBTYPE_STR_UTF8 = 3; 

  byte SUBTYPE_INT_1    = 1;  
  byte SUBTYPE_INT_2    = 2;  
  byte SUBTYPE_INT_4    = 4;  
  byte SUBTYPE_INT_8    = 8; 

  int   OBJ_ALIGNMENT   = 3;

  boolean CHECK_MODE    = false;
}
