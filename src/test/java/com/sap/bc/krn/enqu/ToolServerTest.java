/*
 * Starts the tool once as a proxy process on a free port, kept for the whole class. Each test then
 * runs the tool as a client of that proxy with -server and checks the text it prints. The proxy's
 * output is discarded. Its lock table persists across client processes and tests, so the tests
 * that lock release again.
 */
package com.sap.bc.krn.enqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** EnquLocktableTest -proxy PORT 2 as the server, and the tool with -server as its client. */
public class ToolServerTest {

    private static Process proxy;
    private static String port;

    @BeforeClass
    public static void startProxy() throws Exception {
        int p = Tool.freePort();
        port = String.valueOf(p);
        proxy = Tool.builder(Tool.TARGET, "-proxy", port, "2")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Tool.awaitPort(p);
    }

    @AfterClass
    public static void stopProxy() {
        // The proxy process is killed after the last test.
        proxy.destroyForcibly();
    }

    private static String client(String... args) throws Exception {
        // Prepends -server, localhost and the proxy's port to the test's own arguments.
        String[] all = new String[args.length + 3];
        all[0] = "-server";
        all[1] = "localhost";
        all[2] = port;
        System.arraycopy(args, 0, all, 3, args.length);
        return Tool.run(all);
    }

    @Test
    public void locksGoThroughTheProxy() throws Exception {
        String out = client("-enq", "-read", "-deq", "-read");
        // Splitting at the read marker gives each -read's output its own part: part 1 follows the
        // first read, and part 2 follows the read after -deq.
        String[] reads = out.split("opcode: 9 read");
        assertTrue(reads[1], reads[1].contains("[S] [granule_1 <140' '>] [user_00 <50' '>]"));
        assertTrue(reads[1], reads[1].contains("List Length = 2"));
        assertTrue(reads[2], reads[2].contains("List Length = 0"));
    }

    @Test
    public void aCollisionBetweenTwoClientsIsReported() throws Exception {
        // Owner id 5 enqueues with sync 0, then switches back to sync 1 so that the read waits for
        // its answer.
        String out = client("-oid", "5", "-sync", "0", "-enq", "-sync", "1", "-read");  // asynchronous enqueue
        assertTrue(out, out.contains("List Length = 2"));
        // Owner 6, in a later process, collides with the locks owner 5 left in the proxy.
        out = client("-oid", "6", "-enq");
        assertTrue(out, out.contains("Exception : Collision"));
        // Once owner 5 has released everything, owner 6 gets the locks without a collision.
        client("-oid", "5", "-deqall");
        out = client("-oid", "6", "-enq", "-read", "-deqall");
        assertTrue(out, out.contains("[user_06 <50' '>]"));
        assertFalse(out, out.contains("Collision"));
    }

    @Test
    public void sdLoadRunsOverTwoConnections() throws Exception {
        // The run must report two connections, leave no locks behind and print no exception.
        String out = client("sys", "2", "-SD", "3", "2", "-read");
        assertTrue(out, out.contains("NoOfConns=2"));
        assertTrue(out, out.contains("List Length = 0"));
        assertFalse(out, out.contains("Exception"));
    }

    @Test
    public void admDummyRequestSucceeds() throws Exception {
        // Sends the administration dummy request to the proxy; the output must show the call and
        // neither an error nor a failure.
        String out = Tool.run("-ensadmtest", "localhost", port);
        assertTrue(out, out.contains("EnsAdmDummyRequest.Test( localhost, " + port + " )"));
        assertFalse(out, out.contains("Error"));
        assertEquals(out, 0, Tool.count(out, "failed"));
    }
}
