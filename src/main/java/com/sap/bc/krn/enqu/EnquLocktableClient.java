package com.sap.bc.krn.enqu;

import com.sap.engine.core.thread.ThreadManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class EnquLocktableClient {

	public static final int EnquLocktableClientVersion = 1;

	//
	// Return Code
	//
	public static final int EnqRC_OK = 0;

	//
	// Operation Code
	//
	public static final char EnqOpCode_NOP = ' ';
	public static final char EnqOpCode_RESET_STATISTICS = '-';
	public static final char EnqOpCode_STATISTICS = '0';
	public static final char EnqOpCode_ENQUEUE = '1';
	public static final char EnqOpCode_DEQUEUE = '2';
	public static final char EnqOpCode_DEQUEUE_ALL = '3';
	public static final char EnqOpCode_CLEANUP_USER = '4';
	public static final char EnqOpCode_REMOVE_GEN = '5';
	public static final char EnqOpCode_GETUSER = '7';
	public static final char EnqOpCode_CLRSTAT = '8';
	public static final char EnqOpCode_GETSTAT = '9';
	public static final char EnqOpCode_ACTUAL_FILE = 'A';
	public static final char EnqOpCode_BCK_ON = 'B';
	public static final char EnqOpCode_COMPRESS = 'C';
	public static final char EnqOpCode_DUMP = 'D';
	public static final char EnqOpCode_BCK_OFF = 'E';
	public static final char EnqOpCode_ENQUEUE_OFF = 'F';
	public static final char EnqOpCode_GET_ENQID = 'G';
	public static final char EnqOpCode_GET_HRES_TIME = 'H';
	public static final char EnqOpCode_SET_ENQID = 'J';
	public static final char EnqOpCode_GET_STAMP = 'N';
	public static final char EnqOpCode_STATE_TRANSFER = 'O';
	public static final char EnqOpCode_ENQUEUE_PERM = 'P';
	public static final char EnqOpCode_QUERY = 'Q';
	public static final char EnqOpCode_REMOVE = 'R';
	public static final char EnqOpCode_ENQUEUE_STATE = 'S';
	public static final char EnqOpCode_ENQUEUE_ON = 'T';
	public static final char EnqOpCode_VERIFY = 'V';
	public static final char EnqOpCode_LOG_ON = 'X';
	public static final char EnqOpCode_LOG_ON_UNAME = 'x';
	public static final char EnqOpCode_LOG_OFF = 'Y';
	public static final char EnqOpCode_LOG_OFF_TRUNC = 'y';
	public static final char EnqOpCode_LOG_ON_REPL = 'Z';
	public static final char EnqOpCode_LOG_OFF_REPL = 'z';

	//
	// Syn Mode
	//
	public static final int EnqSyn_NO_WAIT_ANSWER = 0;
	public static final int EnqSyn_WAIT_ANSWER = 1;

	private LogHandler m_logHandler = null;
	private int m_tl = 0;

	//
	// every CHANGE_REQUEST_TO_SYN-th request that does not wait for an
	// answer is sent as a request that waits for an answer
	//
	private static Object m_ansyncCounterMutex = new Object();
	private static int m_asyncReq = 0;
	private static final int CHANGE_REQUEST_TO_SYN = 5;

	//
	// to generate a random request ID
	//
	private static Random m_randomGen = new Random();

	//
	// to generate a owner ID
	//
	private static SimpleDateFormat m_dataFormatter = new SimpleDateFormat (
			"yyyyMMddHHmmssSSS");
	private static DecimalFormat m_numberFormatter = new DecimalFormat (
			"00000");
	private static Object m_ownerIDMutex = new Object ();
	private static long m_lastTSMillis = 0;
	private static int m_subTSMillis = 0;
	private static String m_hostName = null;
	private static final int OWNER_ID_LENGTH = 58;
	private static final int DATE_LENGTH = 17;
	private static final int SUB_MILLIS_LENGTH = 5;

	//
	// limit for amount of args for one request
	//
	private static final int MAX_ARGS_PER_REQUEST = 30;

	//
	// parameter for waiting if (timeout > 0)
	//
	private static Object m_waitTimeParamMutex = new Object ();
	private static int m_minWaitTime = 10;
	private static int m_maxWaitTime = 1000;
	private static double m_gradient = 2.0;

	/**
	 * construct a Client Interface to EnQ (= EnQ-Client)
	 * 
	 * @param pLogHandler
	 *            : SAP Logging Handler
	 * @param destination
	 *            : Destination where EnQ-Server runs
	 * @param destinationType
	 *            : type of the destination
	 * @param protocolName
	 *            : Protocolname of the Server
	 * @param connectionMode
	 *            : mode of the connection
	 * @param threadManager
	 *            : thread manager used by the connection
	 * @exception EnquException
	 */
	public EnquLocktableClient (final LogHandler pLogHandler,
			final String destination, final String destinationType,
			final String protocolName, final int connectionMode,
			ThreadManager threadManager) throws EnquException {
		m_logHandler = pLogHandler;
		m_tl = 1;
		EnccliMultiplexHandle.Initialize (destination, destinationType,
				threadManager, connectionMode, pLogHandler, protocolName);

	}

	/**
	 * Executes the Operation and if granules > MAX_ARGS_PER_REQUEST the
	 * Operation is executed in chunks
	 * 
	 * @param operationCode
	 *            : Code of the Operation
	 * @param lockMode
	 *            : Enqueue-Mode (= Mode of the lock; is only needed by
	 *            ENQUEUE)
	 * @param synMode
	 *            : EnqSyn_NO_WAIT_ANSWER = dont wait for answer; any other
	 *            value = wait for answer
	 * @param list
	 *            : granules for the Operation
	 * @return returnCode
	 * @exception EnquException
	 *                EnquCollision if the request collided
	 */
	public int lockOp (char operationCode, int lockMode, int synMode,
			String transactionId, String owner, char modificator,
			String ownerID, String owner_id, String tableName, String tableKey,
			EnquLocktableGranule[] list) throws EnquException {
		final String FMT = "lockOp";

		if (list != null && list.length > MAX_ARGS_PER_REQUEST)
			lockOpTimeout (operationCode, lockMode, synMode != EnqSyn_NO_WAIT_ANSWER,
					transactionId, owner, modificator, ownerID, owner_id,
					tableName, tableKey, list, 0, null);
		else
			lockOpChunk (operationCode, lockMode, synMode != EnqSyn_NO_WAIT_ANSWER,
					transactionId, owner, modificator, ownerID, owner_id,
					tableName, tableKey, list, false);

		return EnqRC_OK;
	}

	/**
	 * Executes the Operation and waits if a lock collision occur.
	 * Lists with more than MAX_ARGS_PER_REQUEST granules are sent in chunks;
	 * if a chunk fails, the already enqueued granules are dequeued again.
	 * 
	 * @param operationCode
	 *            : Code of the Operation
	 * @param lockMode
	 *            : Enqueue-Mode (= Mode of the lock; is only needed by
	 *            ENQUEUE)
	 * @param isSyn
	 *            : true: wait for answer
	 * @param list
	 *            : list for the Operation
	 * @param timeout
	 *            : if timeout>0 then wait timout ms for operation
	 * @param waitCalc
	 *            : calculates the waiting times between the retries. If this
	 *            parameter is null and timeout>0 the default
	 *            EnquDefWaitTimeCal is used.
	 * @exception EnquException
	 *                EnquCollision if the request collided and timed out
	 */
	public void lockOpTimeout (char operationCode, int lockMode,
			boolean isSyn, String transactionId, String owner,
			char modificator, String ownerID, String owner_id, String tableName,
			String tableKey, EnquLocktableGranule[] list, int timeout,
			EnquWaitTimeCal waitCalc) throws EnquException {

		String FMT = "lockOpTimeout";

		if (timeout > 0) {
			if (m_tl >= 2)
				TRC (FMT + ": timeout is " + timeout + "ms");

			if (waitCalc == null) {
				//
				// no user specific wait method
				// --> we use the default implementation
				//
				synchronized (m_waitTimeParamMutex) {
					waitCalc = new EnquDefWaitTimeCal (m_minWaitTime, // minWaitTime
							m_maxWaitTime, // maxWaitTime
							m_gradient);
				}
			} else if (m_tl >= 2)
				TRC (FMT + ": user waiting time calculator used");
		}

		if (list != null && list.length > MAX_ARGS_PER_REQUEST) {
			//
			// the user wants to send a list with more args than we supported
			// per request
			//

			long startTime_millis = System.currentTimeMillis ();
			int todo_args = list.length;
			int next_arg = 0;
			int this_args = 0;
			int done_args = 0;
			EnquCollision collision = null;
			EnquException exception = null;
			int currenttimeout = timeout;

			EnquLocktableGranule[] sublist = new EnquLocktableGranule[MAX_ARGS_PER_REQUEST];
			EnquLocktableGranule[] donelist = list;
			EnquLocktableGranule[] totaldonelist = new EnquLocktableGranule[list.length];

			while (todo_args > 0) {

				this_args = Math.min (MAX_ARGS_PER_REQUEST, todo_args);
				if (this_args < sublist.length)
					sublist = new EnquLocktableGranule[this_args];

				System.arraycopy (donelist, next_arg, // offset in source
														// list
						sublist, // target list
						0, // offset in target list
						this_args); // length

				if (m_tl >= 3)
					TRC (FMT + ": send chunk" + " ToDoArgs=" + todo_args
							+ " NextArg=" + next_arg + " ThisArgs=" + this_args
							+ " Total=" + (next_arg + this_args));

				try {
					if (timeout > 0) {
						try {
							lockOpChunkTimeout (operationCode, lockMode,
									transactionId, owner, modificator, ownerID,
									owner_id, tableName, tableKey, sublist,
									currenttimeout, waitCalc);
						} catch (EnquCollision c) {
							collision = c;
						}
					} else
						lockOpChunk (operationCode, lockMode, isSyn,
								transactionId, owner, modificator, ownerID,
								owner_id, tableName, tableKey, sublist, false);

				} catch (EnquException e) {
					exception = e;
				}

				if (collision == null && exception == null) {

					if (m_tl >= 3)
						TRC (FMT + ": send chunk succeeded");

					if (operationCode == EnqOpCode_ENQUEUE) {
						done_args += this_args;
						System.arraycopy (donelist, next_arg, // offset in
																// source list
								totaldonelist, next_arg, // target list,
																// offset in target
																// list
								this_args); // length

						if (m_tl >= 3)
							TRC (FMT + ": save for rollback" + " NextArg="
									+ next_arg + " ThisArgs=" + this_args
									+ " Done=" + done_args);
					}

					todo_args -= this_args;
					next_arg += this_args;

					if (timeout > 0) {
						currenttimeout = timeout
								- (int) (System.currentTimeMillis () - startTime_millis);
						if (todo_args > 0 && currenttimeout <= 0)
							currenttimeout = 0;
					}
				}

				if (exception != null || collision != null) {

					if (m_tl >= 3) {
						if (exception == null)
							TRC (FMT + ": timed out");
						else
							TRC (FMT + ": caught exception"
									+ exception.getMessage ());
					}

					todo_args = done_args;
					next_arg = 0;

					donelist = totaldonelist;

					if (m_tl >= 3)
						TRC (FMT + ": rollback " + " DoneArgs=" + done_args
								+ " ToDoArgs=" + todo_args);

					sublist = null;

					if (todo_args > 0)
						sublist = new EnquLocktableGranule[Math.min (
								MAX_ARGS_PER_REQUEST, todo_args)];

					while (todo_args > 0) {

						this_args = Math.min (MAX_ARGS_PER_REQUEST, todo_args);

						if (this_args < sublist.length)
							sublist = new EnquLocktableGranule[this_args];

						System.arraycopy (donelist, next_arg, // offset
																// in source list
								sublist, // target list
								0, // offset in target list
								this_args); // length

						if (m_tl >= 3)
							TRC (FMT + ": send for rollback" + " NextArg="
									+ next_arg + " ThisArgs=" + this_args
									+ " Done=" + (next_arg + this_args));

						try {
							lockOpChunk (EnqOpCode_DEQUEUE, lockMode, isSyn,
									transactionId, owner, modificator, ownerID,
									owner_id, tableName, tableKey, sublist,
									false);
						} catch (EnquException e) {
							if (m_tl >= 2) {
								TRC (FMT + ": ignore EnquException "
										+ e.getMessage ());
								e.printStackTrace ();
							}
						}

						todo_args -= this_args;
						next_arg += this_args;
					}

					break;
				}
			}

			if (exception != null)
				throw exception;
			else if (collision != null)
				throw collision;

		} else {
			if (timeout > 0)
				lockOpChunkTimeout (operationCode, lockMode, transactionId,
						owner, modificator, ownerID, owner_id, tableName,
						tableKey, list, timeout, waitCalc);
			else
				lockOpChunk (operationCode, lockMode, isSyn, transactionId,
						owner, modificator, ownerID, owner_id, tableName,
						tableKey, list, false);
		}
	}

	/**
	 * Executes the Operation and waits if a lock collision occur.
	 * 
	 * @param operationCode
	 *            : Code of the Operation
	 * @param lockMode
	 *            : Enqueue-Mode (= Mode of the lock; is only needed by
	 *            ENQUEUE)
	 * @param list
	 *            : list for the Operation
	 * @param timeout
	 *            : if timeout>0 then wait timout ms for operation
	 * @param waitCalc
	 *            : calculates the waiting times between the retries; must not
	 *            be null
	 * @exception EnquException
	 *                EnquCollision if the request collided and timed out
	 */
	public void lockOpChunkTimeout (char operationCode, int lockMode,
			String transactionId, String owner, char modificator,
			String ownerID, String owner_id, String tableName, String tableKey,
			EnquLocktableGranule[] list, int timeout, EnquWaitTimeCal waitCalc)
			throws EnquException {

		final String FMT = "lockOpChunkTimeout";

		int sleepTimeMs;
		int waitCount;
		int remainTime;
		long startTime_millis = System.currentTimeMillis ();
		EnquCollision collision = null;

		if (m_tl >= 2)
			TRC (FMT + ": timeout is " + timeout + "ms");

		// notice: do not check waitCalc !

		// first wait 0ms
		try {
			lockOpChunk (operationCode, lockMode, true,
					transactionId, owner, modificator, ownerID, owner_id,
					tableName, tableKey, list, true);
			return;
		} catch (EnquCollision c) {
			collision = c;
		}

		boolean success = false;

		waitCalc.initialize (collision.Statistic, timeout);
		waitCount = 1;

		while (!success) {

			remainTime = timeout
					- (int) (System.currentTimeMillis () - startTime_millis);

			if (remainTime <= 0) {
				if (m_tl >= 2)
					TRC (FMT + ": timed out (" + timeout + ")");
				throw collision;
			}

			sleepTimeMs = waitCalc.getWaitTime (waitCount++);

			// do not sleep longer than the remaining time
			sleepTimeMs = Math.min (sleepTimeMs, remainTime);

			if (m_tl >= 3)
				TRC (FMT + ": sleep for " + sleepTimeMs + "ms");

			try {
				Thread.sleep (sleepTimeMs);
			} catch (InterruptedException e) {
				Thread.currentThread ().interrupt ();
				throw collision;
			}

			try {
				lockOpChunk (operationCode, lockMode, true,
						transactionId, owner, modificator, ownerID, owner_id,
						tableName, tableKey, list, false);
				success = true;
			} catch (EnquCollision c) {
				collision = c;
			}
		}
	}

	/**
	 * Executes the Operation and then the result is returned.
	 * 
	 * @param operationCode
	 *            : Code of the Operation
	 * @param lockMode
	 *            : Enqueue-Mode (= Mode of the lock; is only needed by
	 *            ENQUEUE)
	 * @param isSyn
	 *            : false = dont wait for answer; true = wait for answer
	 * @param list
	 *            : list for the Operation
	 * @param withStatistic
	 *            : ask the server to attach its statistic
	 * @return EnquStatistic, or null if the answer was not awaited
	 * @exception EnquCollision
	 *                if the request collided
	 */
	public EnquStatistic lockOpChunk (char operationCode, int lockMode,
			boolean isSyn, String transactionId, String owner,
			char modificator, String ownerID, String owner_id, String tableName,
			String tableKey, EnquLocktableGranule[] list, boolean withStatistic)
			throws EnquException {

		final String FMT = "lockOpChunk";

		boolean waitForAnswer = isSyn;
		EnccliMessage answerFrame;

		int requestID = m_randomGen.nextInt ();
		if (m_tl >= 3)
			TRC (FMT + ": create UNI data format");

		if (!waitForAnswer) {
			synchronized (m_ansyncCounterMutex) {
				m_asyncReq += 1;
				if (m_asyncReq >= CHANGE_REQUEST_TO_SYN) {
					if (m_tl >= 2)
						TRC (FMT + ": send request as asynchronous");
					m_asyncReq = 0;
					waitForAnswer = true;
				}
			}
		}

		byte[][] a = EnquConv.convToUniStream (operationCode, lockMode,
				waitForAnswer, requestID, transactionId, owner,
				modificator, ownerID, owner_id, tableName, tableKey, list,
				withStatistic);

		if (m_tl >= 3)
			TRC (FMT + ": do the request (id=" + requestID + ")");

		answerFrame = EnccliMultiplexHandle.doEnqRequest_static (a,
				waitForAnswer);

		if (!isSyn) {
			// it was an asynchron request
			if (m_tl >= 2)
				TRC (FMT + ": asynchronous call; return 0");
			return null;
		}

		if (m_tl >= 3)
			TRC (FMT + ": create response (id=" + requestID + ")");

		EnquCollision response = EnquConv.convToRespose (answerFrame
				.getData (), answerFrame.getOffset (), requestID);

		if (response.ReturnCode != EnqRC_OK) {
			if (m_tl >= 2)
				TRC (FMT + ": request collided\n" + response);
			throw response;
		}

		if (m_tl >= 3)
			TRC (FMT + ": request successfully executed");

		return response.Statistic;
	}

	/**
	 * Get the complete Lock-Table from a specific User.
	 * 
	 * @param transaction
	 *            : name of a transaction
	 * @param owner
	 *            : owner name (must be uniqu in whole installation)
	 * @param owner_id
	 *            : user or transaction
	 * @return EnquLocktableEntry: the complete Lock-Table
	 */
	public EnquLocktableEntry[] getList (String transaction, String owner,
			String owner_id, String clientmask) throws EnquException {

		String FMT = "getList";

		EnccliMessage answerFrame;

		int requestID = m_randomGen.nextInt ();
		ArrayList list = new ArrayList ();
		EnquLocktableEntry returnList[] = null;

		if (m_tl >= 3)
			TRC (FMT + ": create UNI data format");

		byte[][] a = EnquConv.convToUniStream (transaction, owner, owner_id,
				clientmask, requestID);

		boolean convOK;

		// repeat the request until the complete list has been received
		do {
			answerFrame = EnccliMultiplexHandle.doEnqRequest_static (a, true);

			convOK = EnquConv.convToLockList (answerFrame.getData (),
					answerFrame.getOffset (), requestID, list, a);
		} while (!convOK);

		returnList = new EnquLocktableEntry[list.size ()];
		list.toArray (returnList);

		if (m_tl >= 2)
			TRC (FMT + ": list size = " + returnList.length);

		return returnList;
	}

	/**
	 * Get the Enqu Statistic
	 * 
	 * @return EnquStatistic: the Enqu Statistic
	 */
	public EnquStatistic getStatistic () throws EnquException {
		return lockOpChunk (EnqOpCode_STATISTICS, // = operationCode
				0, // = lockMode
				true, // = isSyncron
				"", // = transaction
				"", // = owner
				' ', // = modificator
				"", // = ownerID
				"", // = owner_id
				"", // = tableName
				"", // = tableKey
				null, // = list (with <=
						// MAX_ARGS_PER_REQUEST)
				true); // withStatistic
	}

	/**
	 * Get the TimeStamp
	 * 
	 * @return long: getStamp Time
	 */
	public long getStamp () throws EnquException {

		String FMT = "getStamp";

		int requestID = m_randomGen.nextInt ();
		EnccliMessage answerFrame;

		if (m_tl >= 3)
			TRC (FMT + ": create UNI data format");

		byte[][] a = EnquConv.convToUniStream (EnqOpCode_GET_STAMP, // = operationCode
				0, // = lockMode
				true, // = isSyncron
				requestID, "", "", // = transaction, owner
				'2', // = modificator
				"", // = ownerID
				"", // = owner_id
				"", // = tableName
				"", // = tableKey
				null, // = list (with <=
						// MAX_ARGS_PER_REQUEST)
				false); // withStatistic

		if (m_tl >= 3)
			TRC (FMT + ": do the request (id=" + requestID + ")");
		answerFrame = EnccliMultiplexHandle.doEnqRequest_static (a, true);

		if (m_tl >= 3)
			TRC (FMT + ": create response (id=" + requestID + ")");

		EnquCollision response = EnquConv.convToRespose (answerFrame
				.getData (), answerFrame.getOffset (), requestID);

		if (response.ReturnCode != EnqRC_OK) {
			if (m_tl >= 2)
				TRC (FMT + ": request collided\n" + response);
			throw response;
		}

		if (m_tl >= 3)
			TRC (FMT + ": request successfully executed ("
					+ response.Stamp_GigaSec + "-" + response.Stamp_Sec + "-"
					+ response.Stamp_NanoSec + ")");

		// precision from gigasec to nanosec
		return (response.Stamp_GigaSec * 1000000000L + response.Stamp_Sec)
				* 1000000000L + response.Stamp_NanoSec;
	}

	/**
	 * set the trace level for enq-client trace
	 * 
	 * @param traceLevel
	 *            0 = no trace and logs; 1 = minimal and some errors; 2 = normal
	 *            and some debug
	 *            <p>
	 *            <br>
	 *            3 = much debug
	 *            </p>
	 */
	public void setTrace (int traceLevel) {
		if (traceLevel < 0 || traceLevel > 3)
			return;

		m_tl = traceLevel;
	}

	/**
	 * creates an automated owner ID. this owner ID consists of a timestamp,
	 * a consecutive number and the host name. the internal counter ensures
	 * a unique owner ID within this VM for each call; there may be a little
	 * delay if the counter is exhausted within one millisecond.
	 * 
	 * @return owner_id for all lock operation as a string of length 58
	 * @exception EnquSystemException
	 *                if host name could not be determined or
	 *                owner ID has an invalid length.
	 * @see getOwnerIDs
	 */
	public String getOwnerID () throws EnquException {
		final String FMT = "getOwnerID";

		long curTSMillis;
		String ret = null;

		synchronized (m_ownerIDMutex) {
			if (m_hostName == null) {
				try {
					m_hostName = InetAddress.getLocalHost ().getHostName ();
				} catch (UnknownHostException e) {
					throw new EnquSystemException (FMT + ": " + e.getMessage ());
				}

				// ensure that host name has the target length of 36
				int currentHostNameLength = m_hostName.length ();

				if (currentHostNameLength > 36)
					m_hostName = m_hostName.substring (0, 36);

				else if (currentHostNameLength < 36) {
					StringBuffer buf = new StringBuffer (36);

					buf.append (m_hostName);
					for (int i = currentHostNameLength; i < 36; i += 1)
						buf.append ('.');
					m_hostName = buf.toString ();
				}
			}

			while (true) {

				curTSMillis = System.currentTimeMillis ();

				if (curTSMillis > m_lastTSMillis) {
					m_lastTSMillis = curTSMillis;
					m_subTSMillis = 0;
					break;
				} else if (m_subTSMillis < 99999) {
					m_subTSMillis += 1;
					break;
				}

				// counter exhausted: wait for a new time stamp
				try {
					Thread.sleep (2);
				} catch (InterruptedException e) {
					// this case does not matter for uniqueness of ID owner
				}
			}

			if (m_subTSMillis != 0)
				ret = m_dataFormatter.format (new Date (curTSMillis))
						+ m_numberFormatter.format (m_subTSMillis) + m_hostName;
			else
				ret = m_dataFormatter.format (new Date (curTSMillis))
						+ "00000" + m_hostName;
		}

		if (m_tl >= 3)
			TRC (FMT + ": created owner ID = " + ret);

		if (ret.length () != OWNER_ID_LENGTH)
			throw new EnquSystemException (FMT + ": invalid length ("
					+ ret.length () + "<>" + OWNER_ID_LENGTH + ")");

		return ret;
	}

	/**
	 * creates automated owner IDs for the different kind of user, returned
	 * as a String[2].<br>
	 * userType 1: sets owner ID of transaction<br>
	 * userType 2: sets owner ID of user<br>
	 * userType 3: sets owner ID of transaction and user<br>
	 * 
	 * @param userType
	 *            define kind of user
	 * @return owner_id for the kind of user
	 * @exception EnquSystemException
	 *                if host name could not be determined,
	 *                owner ID has an invalid length or userType is invalid.
	 * @see getOwnerID
	 */
	public String[] getOwnerIDs (int userType) throws EnquException {

		final String FMT = "getOwnerIDs";

		String ret[] = new String[2];

		switch (userType) {
		case 1: // transaction
			ret[0] = getOwnerID ();
			break;
		case 2: // user
			ret[1] = getOwnerID ();
			break;
		case 3: // transaction and user
			ret[0] = getOwnerID ();
			ret[1] = getOwnerID ();
			break;
		default:
			throw new EnquSystemException (FMT + ": invalid userType ("
					+ userType + ")");
		}

		return ret;
	}

	/**
	 * Get the Enclient Version
	 * 
	 * @return Version-Number
	 */
	public static int getVersion () {

		return EnquLocktableClientVersion;
	}

	public static void setWaitTimeParameter (int min,
			int max, double gradient) {

		synchronized (m_waitTimeParamMutex) {
			m_minWaitTime = min;
			m_maxWaitTime = max;
			m_gradient = gradient;
		}
	}

	public static int[] getWaitTimeParameter () {

		int[] ret = new int[3];

		synchronized (m_waitTimeParamMutex) {
			ret[0] = m_minWaitTime;
			ret[1] = m_maxWaitTime;
			ret[2] = (int) (m_gradient * 1000);
		}
		return ret;
	}

	/**
	 * main entry for test
	 */
	public static void main (String[] args) {
		System.out.println ("EnquLocktableClient Version: " + getVersion ());
	}

	private void TRC (String msg) {
		String className = getClass ().getName ();
		String message = className + "." + msg;

		if (m_logHandler != null)
			m_logHandler.logTrace (m_tl, message);
		else
			System.out.println (message);
	}

	private void TRCERR (String msg) {
		String className = getClass ().getName ();
		String message = "*** ERROR *** " + className + "." + msg;

		if (m_logHandler != null)
			m_logHandler.logError (message);
		else
			System.out.println (message);
	}

	private void TRCERR (String msg, Exception e) {
		String className = getClass ().getName ();
		String message = "*** ERROR *** " + className + "." + msg + "\n"
				+ "Exception: " + e.getMessage ();

		if (m_logHandler != null)
			m_logHandler.logError (message);
		else {
			System.out.println (message);
			e.printStackTrace (System.out);
		}
	}

}
