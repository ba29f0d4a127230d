package com.sap.bc.krn.enqu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

public class EncomiHandle implements Serializable {
	protected static LogHandler loghandler;

	private static volatile boolean initialized = false;

	public final static int VERSION = 0;

	/* Modes for handle */
	public final static byte MODE_UNIQ = 0; // only one connection to or from
											// the given destination is
											// possible.
	public final static byte MODE_REUSE = 1; // multiple connections to the
												// given destination are
												// possible.
	public final static byte MODE_SHUT_RD = MODE_REUSE; // connection is closed
														// for read at
														// shutdown.
	public final static byte MODE_SHUT_WR = 2; // connection is closed for
												// write at shutdown.

	/* constants */
	public final static int MAX_NAME_LEN = 60;
	/**
	 * This is the default for both the receive and send limits, 262144 bytes, until negotiation
	 * lowers them.
	 */
	public final static int MAX_FRAG = 256 * 1024;

	/* States of the connection */
	public final static byte STATE_INVALID = -1; // uninitialized state
	public final static byte STATE_INITIAL = 0; // handle created
	public final static byte STATE_NICONNECTED = 1; // network infrastructure
													// is connected
	public final static byte STATE_ESTABLISHED = 2; // connection is established
	public final static byte STATE_CLOSE_READ = 3; // closed for read
	public final static byte STATE_CLOSE_WRITE = 4; // closed for write
	public final static byte STATE_CLOSED = 5; // socket is closed
	public final static byte STATE_NIWAIT = 6; // waiting on network
												// infrastructure

	/* opcodes for OAM messages */
	public final static byte OAM_LOOP = 0;
	public final static byte OAM_PREQ = 1;
	public final static byte OAM_PRESP = 2;
	public final static byte OAM_CLOSE_READ = 3;
	public final static byte OAM_CLOSE_WRITE = 4;
	public final static byte OAM_CLOSE_RW = 5;
	public final static byte OAM_KEEPALIVE = 6;

	public final static byte OAM_OPCODE_MAX = OAM_KEEPALIVE;

	/*
	 * generate (short) text describing the state
	 */
	public static String getStateText(byte state) {
		// Values outside -1..6 are reported as "unknown (n)".
		switch (state) {
		case STATE_INVALID:
			return "invalid state";
		case STATE_INITIAL:
			return "initial state";
		case STATE_NICONNECTED:
			return "NI connected";
		case STATE_ESTABLISHED:
			return "established";
		case STATE_CLOSE_READ:
			return "close read";
		case STATE_CLOSE_WRITE:
			return "close write";
		case STATE_CLOSED:
			return "closed";
		case STATE_NIWAIT:
			return "NI wait";
		default:
			return new String("unknown (" + state + ")");
		}
	}

	public static String getOAMOpcodeText(byte opcode) {
		switch (opcode) {
		case OAM_LOOP:
			return "loopback";
		case OAM_PREQ:
			return "parameter request";
		case OAM_PRESP:
			return "parameter response";
		case OAM_CLOSE_READ:
			return "close read";
		case OAM_CLOSE_WRITE:
			return "close write";
		case OAM_CLOSE_RW:
			return "close";
		case OAM_KEEPALIVE:
			return "keepalive";
		default:
			return new String("unknown (" + opcode + ")");
		}
	}

	/**
	 * Initialize Encomi with default log handler
	 * 
	 * Usually, there is no need to call this method, because the first call to
	 * getLogHandler() will also initialize Encomi with a default log handler.
	 * 
	 */
	public static void Initialize_Encomi() {
		Initialize_Encomi(new DefaultLogHandlerImpl());
	}

	/**
	 * Initialize Encomi
	 * 
	 * Usually, there is no need to call this method, because the first call to
	 * getLogHandler() will also initialize Encomi with a default log handler.
	 * 
	 * @param loghandler
	 */
	public synchronized static void Initialize_Encomi(LogHandler loghandler) {
		// Only the first initialization takes effect. A log handler passed later, as in Test, is
		// ignored. The handler is stored before the flag, so getLogHandler never returns null.
		if (initialized)
			return;
		EncomiHandle.loghandler = loghandler;
		initialized = true;
	}

	/**
	 * Get LogHandler
	 * 
	 * Returns the LogHandler, if Encomi has been initialized. If this is not
	 * the case, the method calls Initialize_Encomi() (with default log handler)
	 * and returns the default log handler.
	 */
	public static LogHandler getLogHandler() throws EnquException {
		// The unsynchronized check is repeated inside the synchronized Initialize_Encomi, so a
		// race here still installs only one handler.
		if (!initialized) {
			Initialize_Encomi();
		}
		return loghandler;
	}

	/*
	 * handle members
	 */
	private int version; // version of this handle
	private String remote_host; // address of the remote host
	private String remote_port; // port on the remote host
	private byte mode; // allowed connections (uniq or reuse)
	protected byte state; // state of the connection
	private Socket socket; // Socket Object

	private int remote_msg_types; // msg types of remote (first msg after
									// connect/accept)
	private int local_msg_types; // msg types of this side (first msg after
									// connect/accept)
	private int rcv_max; // maximum receive len
	private int snd_max; // maximum send len

	private boolean rcv_chksum; // last received message has a checksum
	private boolean snd_chksum; // next send message has to be checksummed

	private String local_name; // name of this side of the comi, either client
								// or server
	private String remote_name; // name of the remote side of the comi, either
								// client or server

	private Object send_lock; // synchronize send requests
	private Object recv_lock; // synchronize receive requests

	/**
	 * Creates a EncomiHandle Object
	 * 
	 * @param partner_host -
	 *            Host name of the communication partner
	 * @param partner_service -
	 *            Service port on the communication partner
	 * 
	 */
	public EncomiHandle(String partner_host, String partner_service) {
		if (!initialized) {
			Initialize_Encomi();
		}
		version = VERSION;
		// The port is kept as a string and parsed only in Connect.
		remote_host = partner_host;
		remote_port = partner_service;
		mode = MODE_UNIQ;
		state = STATE_INITIAL;
		socket = null;
		local_msg_types = 0;
		remote_msg_types = 0;
		rcv_max = MAX_FRAG;
		snd_max = MAX_FRAG;
		rcv_chksum = false;
		snd_chksum = false;
		local_name = new String("");
		remote_name = new String("");
		send_lock = new Object();
		recv_lock = new Object();
		loghandler
				.logInfo("Encomi: handle created to " + remote_host + " on port " + remote_port);
	}

	/**
	 * This function makes a connection with a suitable service on the host.
	 * This will build a socket connection and negotiate the connection
	 * parameters with the partner.
	 *  
	 */
	public synchronized void Connect() throws EnquException {
		int port = 0;
		String errtext;

		// A CLOSED handle may connect again, reusing the same remote host and port.
		if ((state != STATE_INITIAL) && (state != STATE_CLOSED)) {
			errtext = new String("Encomi: invalid state " + state + " ("
					+ getStateText(state) + ") to connect");
			loghandler.logError(errtext);
			throw new EnquCommException(errtext);
		}

		// create socket connection
		try {
			// A non-numeric port fails here and is reported with port still 0.
			port = new Integer(remote_port).intValue();
			loghandler.logInfo("Encomi: connect to " + remote_host + "/" + port);
			socket = new Socket(remote_host, port);

			// set network attributes
			socket.setTcpNoDelay(true);
			socket.setSoLinger(false, 0);
			// A timeout of 0 makes reads block until data, EOF or close arrive. Shutdown locks the
			// handle, not recv_lock, so another thread can close the socket and end a blocked read
			// with an exception.
			socket.setSoTimeout(0);

		} catch (Exception e) {
			errtext = new String("Encomi: failed to connect to " + remote_host
					+ "/" + port + "(" + e.getMessage() + ")");
			loghandler.logError(errtext);
			throw new EnquCommException(errtext);
		}

		// The state must be NICONNECTED before negotiating, because Shutdown only closes the
		// socket in NICONNECTED or ESTABLISHED. The failure path below depends on that to release
		// the socket.
		state = STATE_NICONNECTED;

		try {
			// build PDX
			// send PDX
			negotiateParameters();
		} catch (Exception e) { // close connection and error exit
			errtext = "Failed to negotiate parameters with other side ("
					+ e.getMessage() + "): close connection";
			loghandler.logError(errtext);
			e.printStackTrace();
			Shutdown(MODE_UNIQ, 0);
			throw new EnquCommException(errtext);
		}

		state = STATE_ESTABLISHED;
	}

	/**
	 * Send a message across the connection. The message data is written to the
	 * socket, prepended with its total length.
	 * 
	 * Note that this function sends one EnComi message. The definition of the
	 * message contents is the responsibility of the apllication.
	 * 
	 * @param msg
	 *            EnComi message to send
	 * @return always null
	 */
	protected ReceiveHandle SendMessage(EncomiMessage msg) throws EnquException {
		String errtext;

		checkSndRcvState();

		// Send and receive use separate locks, so one thread may send while another blocks in
		// receive. The state check above runs before the lock is taken.
		synchronized (send_lock) {
			byte[][] send_data;
			int len = 0, chunks;

			// build message for network transfer
			msg.putMessageToNet();

			// ... send message
			try {
				send_data = msg.getSendData();
				// Counting stops at the first null entry, so len covers only the leading non-null
				// chunks and later entries are never sent.
				for (chunks = 0; chunks < send_data.length
						&& send_data[chunks] != null; chunks++) {
					len += send_data[chunks].length;
					loghandler.logInfo("Encomi: package " + chunks + ": "
							+ send_data[chunks].length + " bytes");
				}
				loghandler
						.logInfo("Encomi: send " + len + " bytes in " + chunks + " packages");

				byte[] tmpbuf = new byte[4];
				EnquTools.putInt(tmpbuf, 0, len);

				OutputStream out = socket.getOutputStream();
				out.write(tmpbuf);
				// Chunks are written from the last non-null one back to the first. The four-byte
				// prefix written above already holds their summed length.
				for (int i = chunks - 1; i >= 0; i--) {
					loghandler.logInfo("   send package " + i + " with "
							+ send_data[i].length + " bytes");
					out.write(send_data[i]);
				}
			} catch (Exception e) {
				errtext = new String("Encomi: send failed (" + e.getMessage()
						+ ")");
				loghandler.logError(errtext);
				throw new EnquCommException(errtext);
			}
		}

		return null; // RH not yet implemented
	}

	/**
	 * Receive a message on the connection. OAM messages are handled on the
	 * Encomi layer; a parameter response and any non-OAM message is built into
	 * an EncomiMessage and returned, regardless of its content. Whether it is
	 * interpretable by the application is up to the respective protocol.
	 * 
	 * @param rh
	 *            receive handle (not used)
	 * @return the received message
	 */
	protected EncomiMessage ReceiveMessage(ReceiveHandle rh)
			throws EnquException {
		EncomiMessage ret;
		String errtext;

		checkSndRcvState();

		synchronized (recv_lock) {
			while (true) {
				byte[] buffer;
				try {
					// receive and analyze len field (first 4 bytes in byte
					// stream)
					loghandler.logInfo("Encomi: receive data from " + remote_host
							+ "/" + remote_port);

					InputStream in = socket.getInputStream();
					// the prefix may arrive in parts; fewer than 4 bytes mean EOF
					byte[] tmpbuf = new byte[4];
					int read = in.readNBytes(tmpbuf, 0, 4);
					if (read < 4) {
						loghandler.logError("Encomi: received EOF, connection closed!");
						Shutdown(MODE_UNIQ, 0);
						throw new EnquCommException("Connection closed");
					}
					int size = EnquTools.getInt(tmpbuf, 0);

					// rcv_max may already have been lowered by negotiation. A length outside
					// NET_HDR_LEN..rcv_max closes the connection before the error is reported.
					if (size < EncomiMessage.NET_HDR_LEN || size > rcv_max) {
						errtext = new String("Encomi: invalid message length "
								+ size + " (max " + rcv_max + ")");
						loghandler.logError(errtext);
						Shutdown(MODE_UNIQ, 0);
						throw new EnquCommException(errtext);
					}

					loghandler.logInfo("Encomi: " + size + " bytes to receive");

					// receive rest of the data
					buffer = new byte[size];
					int receivedlen = 0;
					do {
						read = in.read(buffer, receivedlen, size - receivedlen);
						if (read == -1) {
							// cannot read anything anymore, we hit the EOF:
							// shutdown connection
							errtext = new String(
									"Encomi: received EOF, connection closed!");
							loghandler.logError(errtext);
							Shutdown(MODE_UNIQ, 0);
							// This exception, like the one for an invalid length, is caught by the
							// handler below and reported as "receive failed". By then the
							// connection is already closed.
							throw new EnquCommException("Connection closed");
						}
						receivedlen += read;
						loghandler.logInfo("     received some " + read
								+ " bytes");
					} while (receivedlen < size);
				} catch (Exception e) {
					errtext = new String("Encomi: receive failed ("
							+ e.getMessage() + ")");
					loghandler.logError(errtext);
					throw new EnquCommException(errtext);
				}

				// decode TCP stream ...
				loghandler.logInfo("Encomi: first bytes received:");
				loghandler.logInfo("        " + buffer[0] + " " + buffer[1]
						+ " " + buffer[2] + " " + buffer[3] + " " + buffer[4]
						+ " " + buffer[5] + " " + buffer[6] + " " + buffer[7]);

				ret = new EncomiMessage(buffer);

				// handle OAM messages ...
				if (ret.getDestination() == EncomiMessage.DEST_OAM) {
					handleOamMessage(ret);

					// decide whether to pass the message to the high level OAM
					// protocol:
					if (ret.getOpcode() == OAM_PRESP) {
						// PRESP has to be passed
						return ret;
					} else if (ret.getDestination() == EncomiMessage.DEST_ABORT) {
						errtext = new String("Encomi: partner aborted request");
						loghandler.logError(errtext);
						throw new EnquCommException(errtext);
					}
					// just handled message purely on Encomi layer
				} else { // application message
					break;
				}
			}

			return ret;
		}
	}

	/**
	 * Shuts down the connection by closing the socket.
	 * 
	 * @param mode
	 *            shutdown mode (not used)
	 * @param waittime
	 *            wait time (not used)
	 */
	public synchronized void Shutdown(byte mode, int waittime) {
		// Only these two states hold an open socket; in any other state the call just logs. mode
		// and waittime are not used.
		if ((state == STATE_NICONNECTED) || (state == STATE_ESTABLISHED)) {
			try {
				socket.close();
				socket = null;
			} catch (Exception e) {
			}
			// The state becomes CLOSED even if close throws.
			state = STATE_CLOSED;

			if (local_name != null) {
				loghandler.logInfo("Shutdown connection " + local_name);
			} else {
				loghandler.logInfo("Shutdown connection ");
			}
		} else {
			if (local_name != null) {
				loghandler.logInfo("Invalid state " + getStateText(state)
						+ " to shutdown connection " + local_name);
			} else {
				loghandler.logInfo("Invalid state " + getStateText(state)
						+ " to shutdown connection");
			}
		}
	}

	protected synchronized void checkSndRcvState() throws EnquException { // called
		// before
		// send/receive
		// message
		String errtext;

		if (state != STATE_ESTABLISHED) {
			errtext = new String("Encomi: invalid state ("
					+ getStateText(state) + ") for send/receive");
			loghandler.logError(errtext);
			throw new EnquCommException(errtext);
		}
	}

	public String getRemoteHost() {
		return remote_host;
	}

	public String getRemotePort() {
		return remote_port;
	}

	public String getLocalName() {
		return local_name;
	}

	public byte getMode() {
		return mode;
	}

	public byte getState() {
		return state;
	}

	public Socket getSocket() {
		return socket;
	}

	public int getLocalMessageTypes() {
		return local_msg_types;
	}

	public int getRemoteMessageTypes() {
		// The partner's message types are reported only while established, although the value is
		// kept after the connection ends.
		if (state != STATE_ESTABLISHED) {
			return 0;
		}
		return remote_msg_types;
	}

	public int getMaxReceiveSize() {
		return rcv_max;
	}

	public int getMaxSendSize() {
		return snd_max;
	}

	public boolean getReceiveChecksum() {
		return rcv_chksum;
	}

	public boolean getSendChecksum() {
		return snd_chksum;
	}

	public void setLocalName(String name) {
		// note: current maximum name length is MAX_NAME_LEN
		local_name = name;
	}

	public void setLocalMessageTypes(int mtypes) {
		local_msg_types = mtypes;
	}

	public void setMaxReceiveSize(int max_recv) {
		rcv_max = max_recv;
	}

	public void setMaxSendSize(int max_send) {
		snd_max = max_send;
	}

	public void setReceiveChecksum(boolean chkdata) {
		rcv_chksum = chkdata;
	}

	public void setSendChecksum(boolean chkdata) {
		snd_chksum = chkdata;
	}

	protected void setState(byte newstate) {
		state = newstate;
	}

	public static void traceData(byte[] data, int len) {
		loghandler.logInfo("traceData");
	}

	/**
	 * Runs a test for this package This will establish an Encomi Link to the
	 * specified host and port
	 * 
	 */
	public static void Test(String host, String port) throws EnquException {
		EncomiHandle handle;

		try {
			Initialize_Encomi(new DefaultLogHandlerImpl());
			handle = new EncomiHandle(host, port);
			handle.setLocalName("Java Encomi Test Client");
			handle.Connect();
			handle.Shutdown(MODE_UNIQ, 0);
		} catch (EnquCommException e) {
			String errtext;
			errtext = "Exception caught during test: " + e.getMessage();
			loghandler.logError(errtext);
			return;
		}

		loghandler.logInfo("Encomi Test succesfully finished");
	}

	// -----------------------------------------------------------------------------------

	protected final static int PARAM_RECV_LEN = 0;
	protected final static int PARAM_SEND_LEN = 1;
	protected final static int PARAM_MSG_TYPE = 2;
	protected final static int PARAM_RNAME = 3;
	protected final static int PARAM_MAX = 3;

	private void negotiateParameters() throws EnquException, IOException {
		// After the 28 fixed bytes and the 4-byte name type, the encoded local name has to fit
		// into the remaining 268 bytes.
		byte[] params = new byte[300];
		int param_idx = 0;
		int param_count = 0;
		// The first four bytes are reserved for the parameter count, which is written once all
		// parameters are known. Each fixed parameter takes 8 bytes (type, value), so without a
		// name param_off ends at 4 + 3 * 8 = 28.
		int param_off = 4;

		param_off += EnquTools.putInt(params, param_off, PARAM_RECV_LEN); // LongResultType
		param_off += EnquTools.putInt(params, param_off, rcv_max);
		param_count++;
		param_off += EnquTools.putInt(params, param_off, PARAM_SEND_LEN); // LongSendType
		param_off += EnquTools.putInt(params, param_off, snd_max);
		param_count++;

		param_off += EnquTools.putInt(params, param_off, PARAM_MSG_TYPE); // ListMsgKind
		param_off += EnquTools.putInt(params, param_off, local_msg_types);
		param_count++;

		// Without a name only three parameters are sent. The constructor sets an empty name, so
		// this is skipped only after setLocalName(null).
		if (local_name != null) {
			param_off += EnquTools.putInt(params, param_off, PARAM_RNAME); // ServerName
			param_off += EnquTools.putString(params, param_off, local_name,
					false, true);
			param_count++;
		}

		param_idx = 0;
		EnquTools.putInt(params, param_idx, param_count);

		// construct Message (20 byte header)
		int msg_length = EncomiMessage.NET_HDR_LEN + param_off; // note: param_off
		// is already the
		// length of the
		// PDX
		byte[] message = new byte[EncomiMessage.NET_HDR_LEN];

		// The header is 20 bytes: the magic word, a zero word, msg_length twice, then
		// destination OAM, opcode PREQ and two zero bytes. msg_length counts header plus parameters
		// but not the four-byte prefix, e.g. 20 + 28 = 48 with no name.
		param_idx = 0; // send_version
		EnquTools.putInt(message, param_idx, EncomiMessage.MAGIC);
		// The magic word is written without using putInt's return value, hence the explicit
		// advance.
		param_idx += 4;
		param_idx += EnquTools.putInt(message, param_idx, 0);
		param_idx += EnquTools.putInt(message, param_idx, msg_length);
		param_idx += EnquTools.putInt(message, param_idx, msg_length);
		message[param_idx++] = EncomiMessage.DEST_OAM;
		message[param_idx++] = OAM_PREQ;
		message[param_idx++] = 0;
		message[param_idx++] = 0;

		// send message
		OutputStream out = socket.getOutputStream();
		String errtext;

		loghandler.logInfo("Encomi: send negotiation info (" + rcv_max + "/"
				+ snd_max + "/" + local_msg_types + "/" + local_name + ", "
				+ msg_length + "bytes total)");

		// message must be prepended with its length, because we use TCP/IP ...
		byte[] tmpbuf = new byte[4];
		EnquTools.putInt(tmpbuf, 0, msg_length);
		out.write(tmpbuf);
		out.write(message);
		out.write(params, 0, param_off);

		// receive response
		InputStream in = socket.getInputStream();
		int read = in.readNBytes(tmpbuf, 0, 4);
		int len = EnquTools.getInt(tmpbuf, 0);

		loghandler.logInfo("Encomi: receive negotiation response"
				+ " with " + len + " bytes");

		// The check uses the locally proposed rcv_max, because the response is read before
		// negotiation can lower it.
		if (len < 0 || len > rcv_max) {
			errtext = "Encomi: invalid negotiation response length " + len
					+ " (max " + rcv_max + ")";
			loghandler.logError(errtext);
			throw new EnquCommException(errtext);
		}

		// read response
		tmpbuf = new byte[len];
		// The response may arrive in parts. Fewer bytes than announced (EOF) count as a failure,
		// which makes Connect close the socket.
		read = in.readNBytes(tmpbuf, 0, len);
		if (read != len) {
			errtext = "Encomi: didn't receive enough data for negotiation ("
					+ read + "/" + len + ")";
			loghandler.logError(errtext);
			throw new EnquCommException(errtext);
		}

		// decode response
		EncomiMessage resp_m = new EncomiMessage(tmpbuf);
		handleNegotiation(resp_m);
	}

	// -----------------------------------------------------------------------------------

	private void handleOamMessage(EncomiMessage m) throws EnquException {
		byte opcode = m.getOpcode();

		loghandler.logInfo("Encomi: handle OAM message, opcode " + opcode);

		switch (opcode) {
		case OAM_LOOP:
			return;

		case OAM_PRESP:
			handleNegotiation(m);
			break;

		case OAM_CLOSE_READ:
			// All three close opcodes close the whole socket; the read/write distinction is not
			// kept.
			Shutdown(MODE_UNIQ, 0);
			break;

		case OAM_CLOSE_WRITE:
			Shutdown(MODE_UNIQ, 0);
			break;

		case OAM_CLOSE_RW:
			Shutdown(MODE_UNIQ, 0);
			break;

		case OAM_KEEPALIVE:
			return;

		default:
			break;
		}
	}

	// -----------------------------------------------------------------------------------

	protected void handleNegotiation(EncomiMessage m) throws EnquException {
		byte[] data = m.getReceiveData();
		int off = m.getOffset();
		byte[] tmpbuf = new byte[4];
		String errtext;

		if (data.length < 4) {
			errtext = "Encomi: buffer too small for negot. (" + data.length
					+ "/4)";
			loghandler.logError(errtext);
			throw new EnquCommException(errtext);
		}

		int param_count = EnquTools.getInt(data, off); // peek ...
		loghandler.logInfo("Encomi: negot. paramcount = " + param_count);
		off += 4;

		int t_param, remote;
		int param_i = 0;
		/* receives the length of the decoded remote name */
		int[] dummy = new int[1];

		for (int i = 0; i < param_count; i++) {
			if ((off + 4) > data.length) {
				errtext = "Encomi: parameter area is longer than data (" + i
						+ "/" + off + "/" + data.length + ")";
				loghandler.logError(errtext);
				throw new EnquCommException(errtext);
			}
			param_i = 0; // peek...
			t_param = EnquTools.getInt(data, off);
			param_i = 4;

			// Parameter types outside 0..PARAM_MAX stop the negotiation; unknown types are not
			// skipped.
			if (t_param < 0 || t_param > PARAM_MAX) {
				errtext = "Encomi: invalid negotiation parameter ("
						+ t_param + "/" + i + ")";
				loghandler.logError(errtext);
				throw new EnquCommException(errtext);
			}

			off += param_i;

			switch (t_param) {
			case PARAM_RECV_LEN:
				if ((off + 4) > data.length) {
					errtext = "Encomi: parameter area is longer than data [1] ("
							+ i + "/" + off + "/" + data.length + ")";
					loghandler.logError(errtext);
					throw new EnquCommException(errtext);
				}

				remote = EnquTools.getInt(data, off);
				off += 4;

				// The partner's receive limit caps how much we send, and the value is only ever
				// lowered. Example: local 262144 and partner 65536 give snd_max 65536.
				if (remote < snd_max)
					snd_max = remote;

				loghandler.logInfo("Encomi: max recv len = " + remote);
				break;

			case PARAM_SEND_LEN:
				if ((off + 4) > data.length) {
					errtext = "Encomi: parameter area is longer than data [2] ("
							+ i + "/" + off + "/" + data.length + ")";
					loghandler.logError(errtext);
					throw new EnquCommException(errtext);
				}

				remote = EnquTools.getInt(data, off);
				off += 4;

				// This mirrors the case above. The partner's send limit caps how much we accept,
				// so rcv_max also only shrinks, including when a later PRESP arrives through
				// ReceiveMessage.
				if (remote < rcv_max)
					rcv_max = remote;

				loghandler.logInfo("Encomi: max send len = " + remote);
				break;

			case PARAM_MSG_TYPE:
				if ((off + 4) > data.length) {
					errtext = "Encomi: parameter area is longer than data [3] ("
							+ i + "/" + off + "/" + data.length + ")";
					loghandler.logError(errtext);
					throw new EnquCommException(errtext);
				}

				remote_msg_types = EnquTools.getInt(data, off);
				off += 4;

				loghandler.logInfo("Encomi: rem. msg. types = "
						+ remote_msg_types);
				break;

			case PARAM_RNAME:
				remote_name = EnquTools.getString(data, off, false, true, dummy);
				off += dummy[0];

				loghandler.logInfo("Encomi: remote name = <" + remote_name
						+ ">, len = " + dummy[0]);
				break;

			default:
				errtext = "Encomi: invalid negotiation parameter " + t_param;
				loghandler.logError(errtext);
				throw new EnquCommException(errtext);
			}

		}
	}

	// -----------------------------------------------------------------------------------

	private void nextState(byte event) {
		// MODE_SHUT_RD has the same value as MODE_REUSE, so a handle in reuse mode is treated as
		// shut for read here. STATE_NIWAIT and unknown states fall to the default and become
		// INVALID.
		switch (state) {
		case STATE_INVALID:
		case STATE_INITIAL:
		case STATE_NICONNECTED:
		case STATE_CLOSED:
			state = STATE_CLOSED;
			break;

		case STATE_ESTABLISHED:
			if (mode == MODE_SHUT_WR) {
				state = STATE_CLOSE_WRITE;
			} else if (mode == MODE_SHUT_RD) {
				state = STATE_CLOSE_READ;
			} else {
				state = STATE_CLOSED;
			}
			break;

		case STATE_CLOSE_READ:
			if (mode == MODE_SHUT_RD) {
				state = state;
			} else {
				state = STATE_CLOSED;
			}
			break;

		case STATE_CLOSE_WRITE:
			if (mode == MODE_SHUT_WR) {
				state = state;
			} else {
				state = STATE_CLOSED;
			}
			break;
		default:
			// called in invalid state
			state = STATE_INVALID;
			break;
		}
	}

}
