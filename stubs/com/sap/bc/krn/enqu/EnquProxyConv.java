package com.sap.bc.krn.enqu;

import java.util.Arrays;

/**
 * Part of the stand-in for the host's proxy server (EnquProxyOp): the lock server's side of this
 * package's protocol. It reads the requests that EnquConv and EnsAdmRequest build, carries them
 * out through an EnquLocktable and answers in the forms that EnquConv, EnquCollision,
 * EnquStatistic, EnquServerException, EnquLocktableEntry and EnsAdmRequest read.
 */
public class EnquProxyConv implements EnquConvStreamStruct {

	/**
	 * The native layer's rc for a granule that another owner holds; other refusals are answered
	 * as server errors.
	 */
	public static final int RC_COLLISION = 1;

	private static final int HEAD = 36;           // the header EnquConv writes
	private static final int RESPONSE_SIZE = 72;  // the blocks that EnquCollision,
	private static final int ENTRIES_SIZE = 72;   // createLockEntries and
	private static final int ERROR_SIZE = 20;     // EnquServerException read
	private static final int ADM_HEAD = 19;       // EnsAdmRequest's network header

	private static final byte MSGTYPE_RESPONSE = 2;
	private static final byte DATA_RESPONSE = 2;
	private static final byte DATA_QUERY = 3;
	private static final byte DATA_LOCK_ENTRIES = 4;
	private static final byte DATA_SRV_ERROR = 5;
	private static final byte STAT_ATTACHED = 0x08;
	private static final int QUERY_OP_TX_REQ = 2;
	private static final long E9 = 1000000000L;

	private final EnquLocktable locktable;
	private final int[] statistic = new int[EnquStatistic.DeleteRec + 1];

	public EnquProxyConv(EnquLocktable locktable) {
		this.locktable = locktable;
	}

	/**
	 * Answers one message as received behind its length: returns the frame to send, length
	 * first, or null when the message gets no answer.
	 */
	public byte[] answer(byte[] msg) throws EnquException {
		EncomiMessage m = new EncomiMessage(msg);
		byte dest = m.getDestination();
		EnquConvOutStream out = new EnquConvOutStream();

		if (dest == EncomiMessage.DEST_OAM) {
			if (m.getOpcode() != EncomiHandle.OAM_PREQ)
				return null;
			out.addInt(2);
			out.addInt(EncomiHandle.PARAM_RECV_LEN);
			out.addInt(EncomiHandle.MAX_FRAG);
			out.addInt(EncomiHandle.PARAM_SEND_LEN);
			out.addInt(EncomiHandle.MAX_FRAG);
			return frame(m, EncomiMessage.DEST_OAM, EncomiHandle.OAM_PRESP, out.toByteArray());
		}

		// the client's 8-byte header is answered as it came, with rc 0
		int c = m.getOffset() + EnccliHandle.NET_HEADER_LEN;
		out.write(msg, m.getOffset(), EnccliHandle.NET_HEADER_LEN);
		if (dest == EncomiMessage.DEST_SERVER_ADM)
			out.add(adm(msg, c));
		else if (dest == EncomiMessage.DEST_ENQUE_SYNC || dest == EncomiMessage.DEST_ENQUE_ASYN)
			out.add(msg[c + 24] == DATA_QUERY ? query(msg, c) : request(msg, c));
		else
			return null;

		if (m.getType() != EncomiMessage.TYPE_SYNC_REQ)
			return null;
		return frame(m, EncomiMessage.DEST_ENQUE_RESP, (byte) 0, out.toByteArray());
	}

	private static byte[] frame(EncomiMessage m, byte dest, byte opcode, byte[] payload) {
		int len = EncomiMessage.NET_HDR_LEN + payload.length;
		byte[] f = new byte[4 + len];
		EnquTools.putInt(f, 0, len);
		EnquTools.putInt(f, 4, EncomiMessage.MAGIC);
		EnquTools.putInt(f, 8, m.getId());
		EnquTools.putInt(f, 12, len);
		EnquTools.putInt(f, 16, len);
		f[20] = dest;
		f[21] = opcode;
		f[23] = EncomiMessage.TYPE_RESPONSE;
		System.arraycopy(payload, 0, f, 24, payload.length);
		return f;
	}

	/** The dummy request succeeds; other opcodes are not supported here. */
	private static byte[] adm(byte[] msg, int c) {
		byte[] head = Arrays.copyOfRange(msg, c, c + ADM_HEAD);
		EnquTools.putInt(head, 5, ADM_HEAD);
		EnquTools.putInt(head, 11, head[9] == EnsAdmRequest.OPCODE_DUMMY ? 0 : EnccliMessage.ERR_NOT_SUPP);
		return head;
	}

	/** A lock operation, 'N' (stamp) or '0' (statistics), as EnquConv.convToUniStream wrote it. */
	private byte[] request(byte[] msg, int c) throws EnquException {
		EnquConvInStream in = new EnquConvInStream(msg, c);
		int d = c + in.getInt(c + 28);
		char op = (char) msg[d + 12];
		int rc = 0;
		long stamp = 0;

		count(EnquStatistic.T_Request);
		try {
			if (op == 'N') {
				stamp = locktable.getStamp();
			} else if (op != '0') {
				String[] s = new String[7];
				for (int i = 0; i < s.length; i++)
					s[i] = in.getStringObj(c + in.getInt(d + 40 + 4 * i));
				EnquLocktableGranule[] granules = EnquLocktableGranule.createList(in, c + in.getInt(d + 68));
				int k = "123P".indexOf(op);
				if (k >= 0)
					count(new int[] { EnquStatistic.CntEnq, EnquStatistic.CntDeq, EnquStatistic.CntDeqAll,
							EnquStatistic.CntPerm }[k]);
				try {
					locktable.lockOp(op, in.getInt(d + 16), in.getInt(d + 20), s[0], s[1], s[2].charAt(0),
							s[3], s[4], s[5], s[6], granules);
				} finally {
					countEntries();
				}
			}
		} catch (EnquException e) {
			rc = e.getReturnCode();
			if (rc != RC_COLLISION)
				return serverError(msg, c, rc, e.getMessage());
			count(EnquStatistic.CntEnqFail);
		}

		EnquConvOutStream data = new EnquConvOutStream(), obj = new EnquConvOutStream();
		int base = HEAD + RESPONSE_SIZE;
		data.addInt(RESPONSE_SIZE);
		data.addByte(TYPE_RESPONSE);
		data.addDummy(3);
		data.addInt(1);
		data.addInt(rc);
		data.addInt(0, 4);  // enqueue id and request order
		data.addInt((int) (stamp / E9 / E9));
		data.addInt((int) (stamp / E9 % E9));
		data.addInt((int) (stamp % E9));
		for (int i = 0; i < 3; i++)  // colliding user id, user name and object
			data.addInt(base + obj.addStringObj(""));
		data.addInt(0, 3);  // own collisions, collisions, successful requests
		data.addInt(EnquLocktableGranule.addListToStream(null, obj, base));

		// statistics when the header asks for them
		int statPos = 0;
		boolean stat = msg[c + 25] == 1 || msg[c + 25] == 2;
		if (stat) {
			statPos = base + obj.size();
			synchronized (statistic) {
				obj.addInt(20 + 4 * statistic.length);
				obj.addByte(TYPE_STATISTIC);
				obj.addDummy(3);
				obj.addInt(1);
				obj.addInt(0);
				obj.addInt(statistic.length);
				for (int i = 0; i < statistic.length; i++)
					obj.addInt(statistic[i]);
			}
		}
		return conv(msg, c, DATA_RESPONSE, stat ? STAT_ATTACHED : 0, statPos, data, obj);
	}

	private static byte[] serverError(byte[] msg, int c, int rc, String text) throws EnquConvException {
		EnquConvOutStream data = new EnquConvOutStream(), obj = new EnquConvOutStream();
		data.addInt(ERROR_SIZE);
		data.addByte(TYPE_SRV_ERROR);
		data.addDummy(3);
		data.addInt(1);
		data.addInt(rc);
		data.addInt(HEAD + ERROR_SIZE + obj.addStringObj(text));
		return conv(msg, c, DATA_SRV_ERROR, (byte) 0, 0, data, obj);
	}

	/**
	 * A query: at most the requested number of rows per answer; a follow-up request continues at
	 * the row that server handle 1 names.
	 */
	private byte[] query(byte[] msg, int c) throws EnquException {
		EnquConvInStream in = new EnquConvInStream(msg, c);
		int d = c + in.getInt(c + 28);
		String[] s = new String[4];
		for (int i = 0; i < s.length; i++)
			s[i] = in.getStringObj(c + in.getInt(d + 96 + 4 * i));
		count(EnquStatistic.T_Request);
		count(EnquStatistic.CntInfo);

		EnquLocktableEntry[] list = locktable.getList(s[0], s[1], s[2], s[3]);
		int n = list == null ? 0 : list.length;
		int from = in.getInt(d + 12) == QUERY_OP_TX_REQ ? in.getInt(d + 20) : 0;
		int to = Math.min(n, from + in.getInt(d + 48));

		EnquConvOutStream data = new EnquConvOutStream(), obj = new EnquConvOutStream();
		int base = HEAD + ENTRIES_SIZE;
		int[] rows = new int[Math.max(0, to - from)];
		for (int i = from; i < to; i++) {
			EnquLocktableEntry e = list[i];
			int[] row = {
				base + obj.addInt4Obj(e.getUsecount1()),
				base + obj.addInt4Obj(e.getUsecount2()),
				base + obj.addInt1Obj((byte) e.getBackupType().charAt(0)),
				base + obj.addStringObj(e.getName()),
				base + obj.addStringObj(e.getMode()),
				base + obj.addStringObj(e.getArg()),
				base + obj.addStringObj(e.getOwner1()),
				base + obj.addStringObj(e.getOwner2()),
				base + obj.addStringObj(e.getObj()),
				base + obj.addStringObj(e.getClient()),
				base + obj.addStringObj(e.getUName()),
				base + obj.addStringObj(e.getTCode()) };
			rows[i - from] = base + obj.addArrayObj(row);
		}
		data.addInt(ENTRIES_SIZE);
		data.addByte(TYPE_LOCK_ENTRIES);
		data.addDummy(3);
		data.addInt(1);
		data.addInt(0);
		data.addInt(to);              // server handle 1: the next row
		data.addDummy(12);            // server handle 2
		data.addInt(0);               // use count
		data.addInt(to < n ? 0 : 1);  // 1: all rows are returned
		data.addDummy(28);
		data.addInt(base + obj.addArrayObj(rows));
		return conv(msg, c, DATA_LOCK_ENTRIES, (byte) 0, 0, data, obj);
	}

	/** The request's header turned into the answer's, then the data block and its objects. */
	private static byte[] conv(byte[] msg, int c, byte dataType, byte stat, int statPos,
			EnquConvOutStream data, EnquConvOutStream obj) {
		byte[] head = Arrays.copyOfRange(msg, c, c + HEAD);
		head[18] = MSGTYPE_RESPONSE;
		head[24] = dataType;
		head[25] = stat;
		EnquConvOutStream.insertInt(head, HEAD + data.size() + obj.size(), 4);
		EnquConvOutStream.insertInt(head, HEAD, 28);
		EnquConvOutStream.insertInt(head, statPos, 32);
		EnquConvOutStream out = new EnquConvOutStream();
		out.add(head);
		out.add(data.toByteArray());
		out.add(obj.toByteArray());
		return out.toByteArray();
	}

	private void count(int index) {
		synchronized (statistic) {
			statistic[index]++;
		}
	}

	private void countEntries() throws EnquException {
		EnquLocktableEntry[] all = locktable.getList("", "", "", "");
		synchronized (statistic) {
			statistic[EnquStatistic.ActEntry] = all == null ? 0 : all.length;
			statistic[EnquStatistic.PeakEntry] = Math.max(statistic[EnquStatistic.PeakEntry],
					statistic[EnquStatistic.ActEntry]);
		}
	}
}
