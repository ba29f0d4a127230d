package com.sap.bc.krn.enqu;

import com.sap.engine.core.thread.ThreadManager;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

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

public class EnccliMultiplexHandle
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
	 *	initialize enccli with threads. Should be called only once per
	 *	client for possible parameter files, name directories etc.
	 *
	 *	@param loghandler	replacement for standard logging. Can be
	 *						specified as null
	 *
	 */
	public synchronized static void Initialize(String host, String port,
							  ThreadManager thread_manager_p,
							  int no_connections,
							  LogHandler loghandler,
							  String connection_name)
		throws EnquException
	{
		// Logging setup runs only once, but the connection pool below is rebuilt on every call, and
		// the connections of the previous call are shut down with their reader threads.
		if (!initialized)
		{
			Initialize(loghandler);
		}

		// the block uses the same monitor that the static synchronized methods hold
		synchronized (EnccliMultiplexHandle.class) {
			// Must be set before the connections are built, because each constructor starts its
			// reader thread through this manager when it is not null.
			thread_manager = thread_manager_p;
			if (connection_list != null)
				for (Object old : connection_list) {
					EnccliMultiplexHandle old_conn = (EnccliMultiplexHandle) old;
					old_conn.read_thread.Halt();
					old_conn.Shutdown(MODE_UNIQ, 0);
				}
			connection_list = new Vector(no_connections, 3);
			// Each connection starts its own reader thread and gets a numbered name, e.g. "Java
			// enqueue client 0". With no_connections 0 the list is empty and the static request
			// methods fail on index 0.
			for (int i = 0; i < no_connections; ++i)
			{
				EnccliMultiplexHandle new_conn = new EnccliMultiplexHandle(host, port);
				String conn_name = connection_name + " " + i;
				new_conn.setLocalName(conn_name);
				connection_list.add(i, new_conn);
			}
			// Resetting the index restarts round-robin at the first connection.
			connection_count = no_connections;
			next_connection = 0;
		}
		initialized_for_static = true;
	}

	public static void Initialize(String host, String port)
		throws EnquException
	{
		Initialize(host, port, null, 1, null, "Java enqueue client");
	}

	public static void Initialize(String host, String port, int no_connections)
		throws EnquException
	{
		Initialize(host, port, null, no_connections, null, "Java enqueue client");
	}



	public static void Initialize(String host, String port, ThreadManager thread_manager_p)
		throws EnquException
	{
		Initialize(host, port, thread_manager_p, 1, null, "Java enqueue client");
	}


	/**
	 *	initialize enccli. Should be called only once per client for
	 *	possible parameter files, name directories etc.
	 *
	 *	@param log_handler	replacement for standard logging. Can be
	 *						specified as null
	 *
	 */
	public synchronized static void Initialize(
		LogHandler 	log_handler)
		throws EnquException
	{
		if (true == initialized)
			return;

		// A null handler is replaced by the console handler.
		if (null == log_handler) {
			log_handler = new DefaultLogHandlerImpl();
		}

		// Converted before the handler is replaced, so a failure is logged through the previous
		// handler.
		try {
			EYE = EYE_STR.getBytes("UTF8");
		}
		catch (Exception e) {
			String errtext = "Enccli: failed to convert eye catcher!!!";
			loghandler.logError(errtext);
			throw new EnquCommException(errtext);
		}

		loghandler = log_handler;

		// The base class is initialized with the new handler, which is why it is stored first.
		EncomiHandle.Initialize_Encomi(loghandler);

		initialized = true;

		loghandler.logInfo("Enccli: initialization done");
	}

	public static void Initialize()
		throws EnquException
	{
		Initialize(EncomiHandle.getLogHandler());
	}

	public static EnccliMessage doEnqRequest_static(byte[][] data,
										boolean sent_sync)
		throws EnquException
	{
		EnccliMultiplexHandle connection = getNextConnection();
		return connection.doEnqRequest(data, sent_sync);
	}

	/**
	 *	send enqueue request to server
	 */
	public static EnccliMessage doAdmRequest_static(byte[][] data)
		throws EnquException
	{
		EnccliMultiplexHandle connection = getNextConnection();
		return connection.doAdmRequest(data);
	}

	/**
	 * Round-robin: with three connections, successive calls return 0, 1, 2, 0. The index update
	 * and the list read share the lock that Initialize holds.
	 */
	private static EnccliMultiplexHandle getNextConnection()
	{
		int this_connection;
		EnccliMultiplexHandle rv;
		synchronized (EnccliMultiplexHandle.class) {
			this_connection = next_connection;
			next_connection++;
			if (next_connection >= connection_count)
			{
				next_connection = 0;
			}
			rv = (EnccliMultiplexHandle) connection_list.get(this_connection);
		}
		return rv;
	}



	/**
 	 *  constructor
	 */
public EnccliMultiplexHandle(
	String 		host,
	String		port
)
	throws EnquException
{
	// call constructor of super class
	super(host, port);

	hostname = host;
	portname = port;

	connected = true;
	// Every handle starts a reader thread at construction. It uses the static thread manager if
	// Initialize set one, otherwise a plain thread.
	read_thread = new ReadThread(this);
	Thread tmp_thread = new Thread(read_thread);
	tmp_thread.setName("SAPEngine_EnquReader");
	if (thread_manager != null)
	{
		thread_manager.startThread(tmp_thread, true);
	}
	else
	{
		tmp_thread.start();
	}
}

/**
 * Intentionally empty, because connecting is done by the reader thread through connect().
 */
public void Connect() throws EnquException
{
	// Connects are handled by the read thread
}

protected synchronized void connect() throws EnquException
{
	super.Connect();
	// Wakes threads blocked in checkSndRcvState so they recheck the state.
	notifyAll();
}

/**
 * Blocks senders until the state is established. wait releases the monitor so connect() can
 * run. An interrupt ends the wait with EnquCommException and stays set on the thread.
 */
protected synchronized void checkSndRcvState () throws EnquException
{
	// wait until the connection is established
	while (state != STATE_ESTABLISHED) {
		String errtext = "EnccliMultiplex: invalid state (" +
			getStateText(state) +
			") for send/receive";
		loghandler.logInfo(errtext);
		try {
			loghandler.logInfo("EnccliMultiplex: wait for connection");
			wait();
			loghandler.logInfo("EnccliMultiplex: woken up");
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new EnquCommException(errtext);
		}
	}
}

/**
 *	send enqueue request to server
 */
public EnccliMessage doEnqRequest(
	byte[][]	data,
	boolean 	sent_sync)
		throws EnquException
{
	byte	direction, type;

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


private EnccliMessage doRequest(
	byte[][]	data,
	boolean 	sent_sync,
	byte		direction,
	byte		type)
		throws EnquException
{
	if (false == initialized)
		Initialize();

	/*	----------------------------------------------------------------------	*/
	/*	build a data record with header in it										*/
	/*	----------------------------------------------------------------------	*/
	byte[] netdata = new byte[NET_HEADER_LEN];

	/*	-----------------	*/
	/*	try to reuse data	*/
	/*	-----------------	*/

	int i;

	loghandler.logInfo("Enccli: doRequest with " + data.length + " packages");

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

	// Same header slot rule and layout as in EnccliHandle: the first null slot is used, otherwise
	// the array grows by 3.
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

	ReceiveHandle response_handle = SendMessage(message);

	/*	---------------------------------------------------------------------	*/
	/*  get response from server												*/
	/*	---------------------------------------------------------------------	*/

	// asynchronous message: no response expected
	if (type == EncomiMessage.TYPE_ASYN_REQ)
	{
		// No handle was registered for an asynchronous request, so there is nothing to wait on.
		loghandler.logInfo("Enccli: async. message: return");
		return null;
	}

	EncomiMessage response = ReceiveMessage(response_handle);

	return new EnccliMessage(response);
}



protected ReceiveHandle SendMessage(EncomiMessage message) throws EnquException
{
	NotificationObject noti_obj = null;
	// only synchronous messages wait for a response
	if (message.getType() == EncomiMessage.TYPE_SYNC_REQ)
	{
		// Registered under the message id before sending, so the reader thread can match a reply
		// even if it arrives at once.
		noti_obj = new NotificationObject();
		read_thread.register(noti_obj, message.getId());
	}

	super.SendMessage(message);

	return noti_obj;
}



protected EncomiMessage ReceiveMessage(ReceiveHandle handle) throws EnquException
{
	// A null handle, as returned for asynchronous messages, gives a null response.
	NotificationObject noti_obj = (NotificationObject)handle;
	if (noti_obj != null)
	{
		return noti_obj.getResponse();
	}
	return null;
}



/**
 * Keeps access to the base-class receive, which the overriding ReceiveMessage no longer reaches.
 */
protected EncomiMessage receive(ReceiveHandle handle) throws EnquException
{
	return super.ReceiveMessage(handle);
}


private static boolean 	initialized	=	false;

private static boolean initialized_for_static = false;

private static ThreadManager thread_manager = null;

private static int next_connection;

private static int connection_count;

private static List connection_list;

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

static final int EYE_LEN = 3;
private static final String EYE_STR = "ENC";

private String hostname;

private String portname;

private boolean	connected;

private ReadThread read_thread;

}
