package com.sap.bc.krn.enqu;

import java.io.IOException;

/**
 * Error reported by the server, decoded from a stream. getMessage and toString both return the
 * server's error text.
 */
public class EnquServerException extends EnquSystemException implements EnquConvStreamStruct
{
	// getter method for inherited exception member variable
	public String getMessage() { return ErrorText; }

	// debug method
	public String toString()
	{
		return ErrorText;
	}

	// attributes
	public String ErrorText;
	// constants
	private static final int UNI_SRV_ERROR_STRUCT_VERSION = 1;

	EnquServerException(EnquConvInStream s) throws EnquConvException
	{
		// The text is only known after parsing, so the superclass gets null.
		super(null);
		String mn = "EnquServerException";

		// Layout is 4 version bytes, type byte 21, 3 pad bytes, struct version, return code, then
		// the error string.
		try {
			// skip version
			s.skip(4);
			// check if the struct type is correct
			byte sp_type = (byte) s.read();
			if (sp_type != TYPE_SRV_ERROR) {
				throw new EnquConvException(mn + ": invalid type (" + sp_type + "<>" + TYPE_SRV_ERROR + ")");
			}
			s.skip(3);
			// check if the structure version is correct
			int uni_srv_error_version = s.readInt();
			if (uni_srv_error_version != UNI_SRV_ERROR_STRUCT_VERSION) {
				throw new EnquConvException(mn + ": invalid version (" + uni_srv_error_version + "<>" + UNI_SRV_ERROR_STRUCT_VERSION + ")");
			}

			// get return code and error text
			ReturnCode = s.readInt();
			ErrorText = s.getStringObj();

		} catch (IOException e) {
			throw new EnquConvException(mn + ": input data to small");
		}
	}
}
