package com.sap.bc.krn.enqu;

// dummy class to provide a synchronisation object
public class EnquSync
{
  /**
   * A single shared monitor, so blocks synchronised on it run one at a time.
   */
  public static Object o = new Object();
}
