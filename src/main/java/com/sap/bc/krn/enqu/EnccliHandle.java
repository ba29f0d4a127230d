package com.sap.bc.krn.enqu;

import java.io.Serializable;

/**
 *	This class serves as handle for further operations (e.g. send_message,
 *  receive_message or shutdown).
 *
 *"<p>"
 *  The implementation of this class has to be adapted to the behaviour
 *  of the underlying communication layer used by the enqueue manager.
 *  E.g. if the communication between server and client is based on
 *  a socket implementation use Internet name lookup methods etc.
 */

public class EnccliHandle
	extends
		EncomiHandle
  implements
		Serializable
{
	/**
	 *	version number
	 */
	public static final byte VERSION 	=	1;		//	protocol version


	/**
	 *	initialize enccli. Should be called only once per client for
	 *	possible parameter files, name directories etc.
	 *
	 *	@param loghandler	replacement for standard logging
	 *
	 */
	public synchronized static void Initialize(
		LogHandler 	loghandler)
		throws EnquException
	{
		// Repeated calls do nothing, so a handler passed to a later call is ignored.
		if (true == initialized)
			return;

		try {
			// Converted before the handler is replaced. On failure the error goes to the
			// previously set handler and no state is changed.
			EYE = EYE_STR.getBytes("UTF8");
		}
		catch (Exception e) {
			String s = "Enccli: failed to convert eye catcher!!!";
			EnccliHandle.loghandler.logError(s);
			throw new EnquCommException(s);
		}

		EnccliHandle.loghandler = loghandler;

		initialized = true;

		loghandler.logInfo("Enccli: initialization done");
	}

	/**
	 * Uses the handler held by the base class. Called lazily before the first request if nothing
	 * was initialized.
	 */
	public synchronized static void Initialize_Enccli()
		throws EnquException
	{
		Initialize(getLogHandler());
	}

	/**
	 *  constructor
	 */
public EnccliHandle(
	String 		hostname,
	String		portname
)
	throws EnquException
{
	// call constructor of super class
	super(hostname, portname);

    this.hostname = hostname;
    this.portname = portname;

    connected = true;
}


/**
 *	send enqueue request to server
 */
public EnccliMessage doEnqRequest(
	byte[][]	data,
	boolean 	sent_sync)
		throws EnquException
{
	byte direction, type;

	// Asynchronous requests get no response.
	if (sent_sync)
	{
		direction = EncomiMessage.DEST_ENQUE_SYNC;
		type = EncomiMessage.TYPE_SYNC_REQ;
	}
	else
	{
		direction = EncomiMessage.DEST_ENQUE_ASYN;
		type = EncomiMessage.TYPE_ASYN_REQ;
	}

	return doRequest(data, sent_sync, direction, type);
}


/**
 *	send enqueue request to server
 */
public EnccliMessage doAdmRequest(
	byte[][]	data)
		throws EnquException
{
	loghandler.logInfo("Enccli_doAdmRequest");

	// administration request, synchronous
	return doRequest(data, true, EncomiMessage.DEST_SERVER_ADM, EncomiMessage.TYPE_SYNC_REQ);
}



/**********************************************************************

Function:	shutdown

**********************************************************************/

public void Shutdown(
	byte mode,
	int timeout
)
{
	/*

	this method may be used to interrupt a send or receive operation on this
	handle.

	in a typical implementation the underlying communication object is closed.

	*/
	super.Shutdown(mode, timeout);
}



private EnccliMessage doRequest(
	byte[][]	data,
	boolean 	sent_sync,
	byte 		direction,
	byte 		type)
		throws EnquException
{
	if (false == initialized)
		Initialize_Enccli();

	/*	----------------------------------------------------------------------	*/
	/*	build a data record with header in it										*/
	/*	----------------------------------------------------------------------	*/
	byte[] netdata = new byte[NET_HEADER_LEN];

	/*	-----------------	*/
	/*	try to reuse data	*/
	/*	-----------------	*/

	int i;

	loghandler.logInfo("Enccli: doRequest with " + data.length + " packages");

	// The header goes into the first null slot. With two chunks and no null slot, the array grows
	// to 5 and the header lands in index 2. If there is a null slot, the caller's array is changed
	// in place.
	for (i = 0; i < data.length; i++)
	{
		if (data[i] == null)
		{
			loghandler.logInfo("   Chunk " + i + " is null");
			break;
		}
		loghandler.logInfo("   Chunk " + i + " has " + data[i].length + " bytes");
	}

	if (i == data.length)
	{
		loghandler.logInfo("Enccli: " + i + " packages are not enough");
		byte[][] newdata = new byte[data.length + 3][];
		System.arraycopy(data, 0, newdata, 0, data.length);
		data = newdata;
	}

	// Header layout: bytes 0 to 2 eye catcher, 3 reserved, 4 version, 5 replication option, 6
	// reserved, 7 left at 0.
	data[i] = netdata;

	/*	----------------	*/
	/*	set eye catcher 	*/
	/*	----------------	*/

	System.arraycopy(EYE, 0, netdata, 0, EYE_LEN);

	/*	--------------	*/
	/*	set reserve 	*/
	/*	--------------	*/

	netdata[EYE_LEN] = 0;

	/*	-----------------	*/
	/*	set version 		*/
	/*	-----------------	*/

	netdata[EYE_LEN + 1] = VERSION;

	/*	----------------	*/
	/*	set options 	*/
	/*	----------------	*/

	netdata[EYE_LEN + 2] = wait_for_replication;

	/*	--------------	*/
	/*	set reserve 	*/
	/*	--------------	*/

	netdata[EYE_LEN + 3] = 0;

	/*	---------------------------------------------------------------------	*/
	/*	call server																*/
	/*	---------------------------------------------------------------------	*/
	loghandler.logInfo("Enccli: create message: sync=" + sent_sync);

	EncomiMessage message = new EncomiMessage(data, direction);
	message.setType(type);

	sendMessage(message);

	/*	---------------------------------------------------------------------	*/
	/*  get response from server												*/
	/*	---------------------------------------------------------------------	*/

	if (!sent_sync)
	{
		// Asynchronous requests return null, so callers must not expect a message.
		loghandler.logInfo("Enccli: asynchronous request, return");
		return null;
	}

	EncomiMessage response = getResponse(message);
	return new EnccliMessage(response);
}


private void sendMessage(EncomiMessage message)
	throws EnquException
{
	/*	-------	*/
	/*send out	*/
	/*	-------	*/

	SendMessage(message);
}


private EncomiMessage getResponse(EncomiMessage message)
	throws EnquException
{
	EncomiMessage response = ReceiveMessage(null);

	// A reply whose id differs from the request is rejected as a communication error.
	if (response.getId() != message.getId())
	{
		String s = "Enccli: responde id " + response.getId() + " does not match request id " + message.getId();
		loghandler.logError(s);
		throw new EnquCommException(s);
	}

	return response;
}



private static boolean 	initialized	=	false;

private static final int NET_RESERVE_LEN	=	32;		//	obsolete!!!

protected static final int NET_HEADER_LEN =	8;

private static final int ERR_EYE			=	101;
private static final int ERR_VERSION		=	102;
private static final int ERR_QUEUE			=	103;
private static final int ERR_REPLICATION	=	104;
private static final int ERR_ENQUEUE		=	105;
private static final int ERR_ADM			=	106;
private static final int ERR_INTERN			=	107;
private static final int ERR_INVAL			=	108;
private static final int ERR_NOT_INIT		=	109;
private static final int ERR_NOT_SUPP		=	110;

private static final byte	wait_for_replication
								=	1;

static byte[] EYE;

/**
 * Must equal the byte length of EYE_STR. Its three ASCII letters give three UTF-8 bytes.
 */
static final int EYE_LEN = 3;
private static final String EYE_STR = "ENC";

private String hostname;

private String portname;

private boolean	connected;

}
