package com.sap.bc.krn.enqu;

public class EnquException extends Exception {
   
 
    protected int ReturnCode;
    
    public EnquException(String message, int returnCode) {
        super (message + " " + returnCode);
        this.ReturnCode = returnCode;
    }
    
    /**
     * returns the return code of an Enqu Error
     */
    public int getReturnCode() {
        return this.ReturnCode;
    }

}
