/*
 * Checks and wraps an enqueue server response. The constructor takes the received bytes and start
 * offset from an EncomiMessage, requires eight header bytes, compares the eye catcher, checks the
 * version byte and reads the return code, throwing on any mismatch or nonzero code. On success the
 * offset moves past the header, so getData and getOffset lead to the payload.
 */
package com.sap.bc.krn.enqu;

/**
 *	Response of the enqueue server. The constructor checks the response
 *  header (eye catcher, version and return code).
 */

public class EnccliMessage
{
	/**
	 * Codes outside 101 to 110 get the default text with the number appended, so 7 yields text
	 * ending in 7.
	 */
	public static String getErrorText(int rc)
	{
		switch (rc)
		{
			case ERR_EYE:
				return "eye-catcher destroyed";

			case ERR_VERSION:
				return "invalid protocol version";

			case ERR_QUEUE:
				return "server error (queue)";

			case ERR_REPLICATION:
				return "replication failed";

			case ERR_ENQUEUE:
				return "enqueue processing error";

			case ERR_ADM:
				return "ADM processing error";

			case ERR_INTERN:
				return "internal error";

			case ERR_INVAL:
				return  "invalid handle";

			case ERR_NOT_INIT:
				return "not initialized";

			case ERR_NOT_SUPP:
				return "action not supported";

			default:
				return "unknwon error " + rc;
		}
	}

EnccliMessage(EncomiMessage message)
	throws EnquException
{
	/*	----------------	*/
	/*	convert eye catcher if not done 	*/
	/*	----------------	*/
	if (EYE == null) {
		// EYE is filled here only while still null, then reused for later responses.
		try {
			EYE = EYE_STR.getBytes("UTF8");
		}
		catch (Exception e) {
			throw new EnquCommException("Enccli: failed to convert eye catcher!!!");
		}
	}


	/*	---------------------------------------------------------------------	*/
	/*  check response from server												*/
	/*	---------------------------------------------------------------------	*/

	/*	--------------------	*/
	/*	get received data	*/
	/*	--------------------	*/

	data = message.getReceiveData();
	offset = message.getOffset();

	/*	---------------------	*/
	/*	check eye catcher	*/
	/*	---------------------	*/

	if (offset + EnccliHandle.NET_HEADER_LEN > data.length)
	{
		// Guards every header read below: offset 4 with 10 bytes gives 4 + 8 = 12 > 10 and fails.
		String s = "Enccli: data too short (" + data.length + ")";
		throw new EnquCommException(s);
	}

	for (int i = 0; i < EYE_LEN; i++)
	{
		if (EYE[i] != data[offset + i])
		{
			String s = "Enccli: response eyecatcher destroyed ("
							+ data[offset] + "/"
							+ data[offset + 1] + "/"
							+ data[offset + 2] + ")";
			EncomiHandle.loghandler.logError(s);
			throw new EnquCommException(s);
		}
	}

	EncomiHandle.loghandler.logInfo("Enccli: get response with " + (data.length - offset) + " bytes");


	/*	---------------------	*/
	/*	check version		*/
	/*	---------------------	*/

	if (data[offset + EYE_LEN + 1] != EnccliHandle.VERSION)
	{
		// The version is header byte 4 (EYE_LEN + 1); byte 3 is not checked.
		String s = "Enccli: version of respone is wrong ("
						+ data[offset + EYE_LEN + 1] + "/"
						+ EnccliHandle.VERSION + ")";

		EncomiHandle.loghandler.logError(s);
		throw new EnquCommException(s);
	}

	/*	---------------------	*/
	/*	check return code	*/
	/*	---------------------	*/

	rc 	= data[offset + EYE_LEN + 3];

	// rc is header byte 6, widened from a signed byte.
	if (rc != 0)
	{
		String s = "Enccli: server reported rc "
						+ data[offset + EYE_LEN + 3] + "(" + getErrorText(rc) + ")";
		EncomiHandle.loghandler.logInfo(s);
		// A server code is logged only as info and raises EnquConvException, not the communication
		// exception used above.
		throw new EnquConvException(s);
	}

	// Skips the header, so getData and getOffset point at the payload.
	offset += EnccliHandle.NET_HEADER_LEN;
}


public byte[] getData()
{
	return data;
}


public int getOffset()
{
	return offset;
}


public int getRC()
{
	// Always 0 here, since any other code made the constructor throw.
	return rc;
}



public static final int ERR_EYE		    = 	101;
public static final int ERR_VERSION		=	102;
public static final int ERR_QUEUE		=	103;
public static final int ERR_REPLICATION	=	104;
public static final int ERR_ENQUEUE		=	105;
public static final int ERR_ADM		    = 	106;
public static final int ERR_INTERN		=	107;
public static final int ERR_INVAL		=	108;
public static final int ERR_NOT_INIT	=	109;
public static final int ERR_NOT_SUPP	=	110;

private int rc;

private byte[] data;

private int offset;

private static final String EYE_STR = "ENC";

static byte[] EYE;
static final int EYE_LEN = 3;
}
