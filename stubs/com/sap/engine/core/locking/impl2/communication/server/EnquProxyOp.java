package com.sap.engine.core.locking.impl2.communication.server;

import com.sap.bc.krn.enqu.EncomiHandle;
import com.sap.bc.krn.enqu.EnquLocktable;
import com.sap.bc.krn.enqu.EnquProxyConv;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the host's proxy server class for java-enqclient, which serves the Java client
 * (EnquLocktableClient, EnccliHandle, EnsAdmRequest) through the EnquLocktable it is given.
 * It listens on this machine's loopback address; EnquProxyConv answers each message.
 */
public class EnquProxyOp {

	private final ServerSocket server;
	private final EnquProxyConv conv;

	/**
	 * Listens on the port with the given number of threads, each serving one connection at a
	 * time, and serves until the process ends.
	 */
	public EnquProxyOp(int mode, EnquLocktable locktable, int port, int threads) throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		conv = new EnquProxyConv(locktable);
		Thread[] acceptors = new Thread[threads];
		for (int i = 0; i < threads; i++) {
			acceptors[i] = new Thread(this::accept, "EnquProxyOp " + i);
			acceptors[i].start();
		}
		for (int i = 0; i < threads; i++)
			acceptors[i].join();
	}

	private void accept() {
		while (true) {
			try (Socket socket = server.accept()) {
				serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
			} catch (Exception e) {
				// the connection is closed; the next one is accepted
			}
		}
	}

	/** Reads each message behind its 4-byte length and writes the answer, if any. */
	private void serve(DataInputStream in, OutputStream out) throws Exception {
		while (true) {
			int len = in.readInt();
			if (len < 0 || len > EncomiHandle.MAX_FRAG)
				return;
			byte[] msg = new byte[len];
			in.readFully(msg);
			byte[] answer = conv.answer(msg);
			if (answer != null)
				out.write(answer);
		}
	}
}
