/*
 * Constructors pass the message and a return code on to EnquException, using -1 when none is
 * given.
 */
package com.sap.bc.krn.enqu;

public class EnquSystemException extends EnquException
{
	EnquSystemException (String mString)
	{
		super(mString, -1);
	}

	EnquSystemException (String mString, int rc)
	{
		super(mString, rc);
	}
}
