package com.sap.bc.krn.enqu;

/**
 * Exceptions concerning communications to central lock
 */
public class EnquCommException
    extends EnquSystemException {

    /**
     * Create a new instance of this exception
     *
     * @param errorText message describing the exception
     */
    EnquCommException( String errorText ) {
        // Package-private, so only code in this package can raise it.
        super( errorText );
    }
}
