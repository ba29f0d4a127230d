/*
 * Exercises the Java lock client end to end. A class-level setup starts a proxy over a fresh
 * EnquLocktable on a free loopback port in a daemon thread and waits until it listens. It then
 * opens one shared EnquLocktableClient that every lock test uses. The helpers op, held and
 * lockOpTimeout fix the client, user and transaction fields, so a test picks only the operation,
 * sync flag, owner and granules. Lower-level tests reach the same port through EnccliHandle and
 * EnsAdmRequest, or reach a scripted ServerSocket partner through EncomiHandle, to check framing,
 * shutdown and refusals. The table is shared across tests and never cleared, so each test uses its
 * own lock names and owners.
 */
package com.sap.bc.krn.enqu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.engine.core.locking.impl2.communication.server.EnquProxyOp;

/** The Java client and its connections, against the proxy running in this process. */
public class ClientTest {

    /**
     * The proxy's port as a string, the form the client and handle constructors take.
     */
    private static String port;
    private static EnquLocktableClient client;

    @BeforeClass
    public static void start() throws Exception {
        EnquLocktable locktable = new EnquLocktable();
        locktable.initialize_args(new String[0]);
        int p = Tool.freePort();
        port = String.valueOf(p);
        // The proxy runs on a thread of its own; as a daemon it does not keep the JVM alive once
        // the tests end.
        Thread proxy = new Thread(() -> {
            try {
                new EnquProxyOp(0, locktable, p, 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        proxy.setDaemon(true);
        proxy.start();
        // Without this wait the client could try to connect before the proxy listens and fail the
        // whole setup.
        Tool.awaitPort(p);
        client = new EnquLocktableClient(new DefaultLogHandlerImpl(), "localhost", port, "client test", 1, null);
    }

    /**
     * Sends one operation for client 000, passing owner as the owner, as the user name and, with
     * the suffix VB, as the second owner, so held(owner) finds what this call took.
     */
    static void op(char op, int syn, String owner, EnquLocktableGranule[] g) throws EnquException {
        client.lockOp(op, 0, syn, owner, owner + "VB", '2', "000", owner, "tcode", "obj", g);
    }

    /**
     * Counts the entries listed for client 000 under this user name, across all lock names and
     * args.
     */
    static int held(String owner) throws EnquException {
        return client.getList("000", owner, "", "").length;
    }

    /**
     * Enqueues synchronously and keeps retrying on collision until the lock is granted or timeout
     * milliseconds have passed, as the test below measures.
     */
    static void lockOpTimeout(String owner, EnquLocktableGranule[] g, int timeout) throws EnquException {
        client.lockOpTimeout('1', 0, true, owner, owner + "VB", '2', "000", owner, "tcode", "obj", g, timeout, null);
    }

    @Test
    public void aCollisionBetweenTwoOwnersIsAnEnquCollision() throws Exception {
        op('1', 1, "owner1", LocktableTest.granules("CLIENTCOLL", 'E', 1));
        try {
            op('1', 1, "owner2", LocktableTest.granules("CLIENTCOLL", 'E', 1));
            fail("collision expected");
        } catch (EnquCollision c) {
            assertEquals(EnquProxyConv.RC_COLLISION, c.getReturnCode());
        }
        // A refused request must leave the second owner holding nothing.
        assertEquals(0, held("owner2"));
    }

    @Test
    public void moreThan30GranulesRollBackWhenALaterChunkCollides() throws Exception {
        EnquLocktableGranule[] all = LocktableTest.granules("CLIENTCHUNK", 'E', 45);
        // Another owner holds granule 40, which lies past the first 30 of the list, so the
        // collision comes only after earlier granules were taken.
        op('1', 1, "chunk1", new EnquLocktableGranule[] { all[40] });
        // chunk2 already holds granule 35; the big request raises its use count, and the rollback
        // must leave that entry in place rather than remove it.
        op('1', 1, "chunk2", new EnquLocktableGranule[] { all[35] });
        try {
            op('1', 1, "chunk2", all);
            fail("collision expected");
        } catch (EnquCollision c) {
            assertEquals(EnquProxyConv.RC_COLLISION, c.getReturnCode());
        }
        // the rollback releases what the request took, not the lock held before it
        assertEquals(1, held("chunk2"));
    }

    @Test
    public void lockOpTimeoutRetriesUntilTheHolderReleasesOrTheTimeoutPasses() throws Exception {
        EnquLocktableGranule[] g = LocktableTest.granules("WAIT", 'E', 2);
        op('1', 1, "holder", g);

        // Against a holder that never releases, a 300 ms wait must end in a collision, and not
        // before the 300 ms are over.
        long start = System.currentTimeMillis();
        try {
            lockOpTimeout("late", g, 300);
            fail("collision expected");
        } catch (EnquCollision c) {
            assertTrue(System.currentTimeMillis() - start >= 300);
        }

        // The holder releases everything ('3' with no granules) after 300 ms, while the waiter
        // below is still retrying within its 10 s limit.
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(300);
                op('3', 1, "holder", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        release.start();
        lockOpTimeout("waiter", g, 10000);
        release.join();
        // Both granules went to the waiter once the holder let go.
        assertEquals(2, held("waiter"));
    }

    @Test
    public void getListFollowsUpWhenTheTableComesInParts() throws Exception {
        op('1', 0, "big", LocktableTest.granules("BIG", 'E', 80));  // asynchronous requests
        // The test expects the 80 rows to arrive in more than one answer, so getList must follow
        // up until every row is in.
        EnquLocktableEntry[] list = client.getList("000", "big", "", "");
        assertEquals(80, list.length);
        // Rows keep the order the granules were given in, so index 79 carries arg79; trim drops
        // the blanks the fields are padded with.
        assertEquals("arg79", list[79].getArg().trim());
        assertEquals("BIG", list[0].getName().trim());
    }

    @Test
    public void statisticsCountWhatTheServerDid() throws Exception {
        op('1', 1, "counted", LocktableTest.granules("STAT", 'E', 3));
        EnquStatistic s = client.getStatistic();
        // The other tests share these counters, so the checks use lower bounds only.
        assertEquals(50, s.getNoOfValues());
        assertTrue(s.getValue(EnquStatistic.CntEnq) >= 1);
        assertTrue(s.getValue(EnquStatistic.ActEntry) >= 3);
        assertTrue(s.getValue(EnquStatistic.PeakEntry) >= s.getValue(EnquStatistic.ActEntry));
        assertTrue(s.toString(), s.toString().contains("Enqueue Requests....."));
    }

    @Test
    public void stampsRiseAndOwnerIdsDiffer() throws Exception {
        // Stamps come from the server and must rise from one call to the next.
        long first = client.getStamp();
        assertTrue(first > 0);
        assertTrue(client.getStamp() > first);

        String[] ids = client.getOwnerIDs(3);
        assertEquals(58, ids[0].length());
        assertFalse(ids[0].equals(ids[1]));
    }

    @Test
    public void anOperationTheNativeLayerRefusesIsAServerError() throws Exception {
        try {
            // 'X' is refused with rc 2, not the collision rc 1, so it surfaces as
            // EnquServerException carrying that rc in its message.
            op('X', 1, "refused", LocktableTest.granules("REFUSED", 'E', 1));
            fail("server error expected");
        } catch (EnquServerException e) {
            assertEquals(2, e.getReturnCode());
            assertTrue(e.getMessage(), e.getMessage().contains("2"));
        }
    }

    @Test
    public void encomiTestConnectsWithParameterNegotiation() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // EncomiHandle.Test reports failures on System.err, so stderr is captured; a successful
        // run writes nothing there.
        System.setErr(new PrintStream(buf, true));
        try {
            EncomiHandle.Test("localhost", port);
            assertEquals("", buf.toString());
            // A freshly freed port has no listener, so this connect must fail.
            EncomiHandle.Test("localhost", String.valueOf(Tool.freePort()));
            assertTrue(buf.toString(), buf.toString().contains("failed to connect"));
        } finally {
            System.setErr(err);
        }
    }

    /** The dummy administration request, or another opcode, on a plain connection; getNetData
     *  gives the response's payload. */
    static EnsAdmRequest adm(EnccliHandle h, byte opcode) throws EnquException {
        // The anonymous subclass sends in its initializer: netdata is first sized to getLen() for
        // the request, then replaced by the response that doRequest returns.
        return new EnsAdmRequest(h, opcode) {
            {
                netdata = new byte[getLen()];
                netdata = doRequest();
            }
        };
    }

    @Test
    public void aPlainConnectionRequestsAndShutsDown() throws Exception {
        EnccliHandle h = new EnccliHandle("localhost", port);
        h.Connect();
        // An 'N' request asks for a stamp; the same value 4711 goes into both the request and the
        // response conversion.
        byte[][] stamp = EnquConv.convToUniStream('N', 0, true, 4711, "", "", '2', "", "", "", "", null, false);
        EnccliMessage m = h.doEnqRequest(stamp, true);
        EnquCollision response = EnquConv.convToRespose(m.getData(), m.getOffset(), 4711);
        assertEquals(0, response.getReturnCode());
        assertTrue(response.Stamp_Sec > 0);
        assertNull(response.Statistic);

        EnsAdmRequest dummy = adm(h, EnsAdmRequest.OPCODE_DUMMY);
        assertEquals(0, dummy.getRC());
        assertEquals(0, dummy.getNetData().length);  // the header alone came back
        // Only the dummy opcode succeeds; the statistics opcode is answered as not supported.
        assertEquals(EnccliMessage.ERR_NOT_SUPP, adm(h, EnsAdmRequest.OPCODE_STAT).getRC());

        // After Shutdown the handle is closed, and any further request fails with a message that
        // says so.
        h.Shutdown((byte) 0, 0);
        assertEquals(EncomiHandle.STATE_CLOSED, h.getState());
        try {
            h.doEnqRequest(stamp, true);
            fail("closed connection");
        } catch (EnquCommException e) {
            assertTrue(e.getMessage().contains("closed"));
        }
    }

    /** A frame as the partner sends it: length, 20-byte header, then dataLen zero bytes. */
    static byte[] frame(byte dest, byte opcode, int dataLen) {
        // len counts the header and data but not the 4-byte length prefix; dataLen 8 gives len 28
        // and a 32-byte array whose data bytes stay zero.
        int len = EncomiMessage.NET_HDR_LEN + dataLen;
        return ByteBuffer.allocate(4 + len).putInt(len).putInt(EncomiMessage.MAGIC).putInt(0).putInt(len)
                .putInt(len).put(dest).put(opcode).put((byte) 0).put(EncomiMessage.TYPE_RESPONSE).array();
    }

    /** Writes the frame in three parts, so that the length and the body each arrive split. */
    static void inParts(OutputStream out, byte[] frame) throws Exception {
        // The cuts at 2 and 10 split the 4-byte length and then the header; the sleep before each
        // write makes it likely that each part arrives on its own.
        int[] cuts = { 0, 2, 10, frame.length };
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            out.write(frame, cuts[i], cuts[i + 1] - cuts[i]);
            out.flush();
        }
    }

    @Test
    public void encomiReadsFramesThatArriveInPartsAndRefusesAShortOne() throws Exception {
        // A scripted partner takes the proxy's place, so the test controls exactly how the bytes
        // arrive.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(20000);
            Thread partner = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.setTcpNoDelay(true);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Reads the client's parameter request and drops it, then sends a parameter
                    // response, a message with 8 data bytes, and finally a frame whose length of 4
                    // is shorter than any header.
                    in.readFully(new byte[in.readInt()]);  // the parameter request
                    inParts(s.getOutputStream(), frame(EncomiMessage.DEST_OAM, EncomiHandle.OAM_PRESP, 4));
                    inParts(s.getOutputStream(), frame(EncomiMessage.DEST_ENQUE_RESP, (byte) 0, 8));
                    s.getOutputStream().write(new byte[] { 0, 0, 0, 4, 1, 2, 3, 4 });
                    // Blocking on read keeps the socket open, so the client meets the short frame
                    // rather than an end of stream.
                    in.read();  // until the client closes
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            partner.start();
            EncomiHandle h = new EncomiHandle("localhost", String.valueOf(server.getLocalPort()));
            h.Connect();
            // Connect has already consumed the parameter response, so the first message received
            // is the enqueue response, and its fragment length 28 is the 20-byte header plus 8
            // data bytes.
            EncomiMessage m = h.ReceiveMessage(null);
            assertEquals(EncomiMessage.DEST_ENQUE_RESP, m.getDestination());
            assertEquals(28, m.getFragLen());
            try {
                h.ReceiveMessage(null);
                fail("a frame shorter than its header");
            } catch (EnquCommException e) {
                // Besides raising, the short frame leaves the handle closed.
                assertEquals(EncomiHandle.STATE_CLOSED, h.getState());
            }
            partner.join(20000);
        }
    }

    @Test
    public void theOutStreamPatchesAnIntInPlace() {
        EnquConvOutStream s = new EnquConvOutStream();
        s.addInt(1);
        s.addInt(2);
        // insertInt(7, 4) overwrites the four bytes at offset 4, the second int, without growing
        // the stream.
        s.insertInt(7, 4);
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 7 }, s.toByteArray());
    }
}
