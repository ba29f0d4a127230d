/*
 * Checks the lock rules EnquLocktable takes from the native layer, calling it directly in this
 * process with no network: collisions between owners, shared locks, chunk rollback, use counts,
 * refused operations and the diagnostic test entries. One table is initialized once for the whole
 * class, and the tests stay apart by using their own lock names and owners. ClientTest also uses
 * granules.
 */
package com.sap.bc.krn.enqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** EnquLocktable on the native layer, in this process: the lock rules it rests on. */
public class LocktableTest {

    private static EnquLocktable locktable;

    @BeforeClass
    public static void init() throws Exception {
        locktable = new EnquLocktable();
        locktable.initialize_args(new String[0]);
    }

    /**
     * Builds n granules with one name and mode and the args arg0 to arg(n-1), so each granule
     * becomes a separate lock entry.
     */
    static EnquLocktableGranule[] granules(String name, char mode, int n) {
        EnquLocktableGranule[] g = new EnquLocktableGranule[n];
        for (int i = 0; i < n; i++)
            g[i] = new EnquLocktableGranule(name, mode, "arg" + i);
        return g;
    }

    /**
     * Passes sync 1 and gives owner as both the owner and the user name, the field that held
     * filters on.
     */
    static void op(char op, String owner, EnquLocktableGranule[] g) throws EnquException {
        locktable.lockOp(op, 0, 1, owner, owner + "VB", '2', "000", owner, "tcode", "obj", g);
    }

    static int held(String owner) throws EnquException {
        EnquLocktableEntry[] list = locktable.getList("000", owner, "", "");
        // getList returns null rather than an empty array when nothing matches, so held maps null
        // to 0.
        return list == null ? 0 : list.length;
    }

    @Test
    public void aCollisionRaisesEnquException() throws Exception {
        op('1', "holder", granules("COLL", 'E', 1));
        try {
            // Even a shared request collides with another owner's exclusive lock.
            op('1', "other", granules("COLL", 'S', 1));
            fail("collision expected");
        } catch (EnquException e) {
            assertEquals(1, e.getReturnCode());
        }
        assertEquals(0, held("other"));
    }

    @Test
    public void sharedLocksOfTwoOwnersGoTogether() throws Exception {
        op('1', "reader1", granules("SHARED", 'S', 2));
        op('1', "reader2", granules("SHARED", 'S', 2));
        assertEquals(2, held("reader2"));
        try {
            op('1', "writer", granules("SHARED", 'E', 1));
            fail("collision expected");
        } catch (EnquException e) {
            assertEquals(1, e.getReturnCode());
        }
    }

    @Test
    public void moreThan30GranulesRollBackWhenALaterChunkCollides() throws Exception {
        EnquLocktableGranule[] all = granules("CHUNK", 'E', 45);
        op('1', "first", new EnquLocktableGranule[] { all[40] });
        try {
            // Granule 40 is held by first, so the request collides after the earlier granules were
            // taken, and all of them must be released again.
            op('1', "second", all);
            fail("collision expected");
        } catch (EnquException e) {
            assertEquals(1, e.getReturnCode());
        }
        assertEquals(0, held("second"));
        assertEquals(1, held("first"));

        // '3' with no granules releases everything first holds, after which the same 45 granules
        // are granted to second.
        op('3', "first", null);
        op('1', "second", all);
        assertEquals(45, held("second"));
    }

    @Test
    public void theSameOwnerRaisesAndLowersTheUseCount() throws Exception {
        EnquLocktableGranule[] g = granules("COUNT", 'E', 1);
        // The same owner locking the same granule twice keeps one entry with use count 2; each '2'
        // lowers the count by one, and at 0 the entry is gone.
        op('1', "counter", g);
        op('1', "counter", g);
        assertEquals(2, locktable.getList("000", "counter", "", "")[0].getUsecount1());
        op('2', "counter", g);
        assertEquals(1, locktable.getList("000", "counter", "", "")[0].getUsecount1());
        op('2', "counter", g);
        assertNull(locktable.getList("000", "counter", "", ""));
    }

    @Test
    public void diagLevel2ListsTheTestEntriesAndMainsPrintSamples() throws Exception {
        // A separate table that was never initialized, set to diag level 2, lists two fixed test
        // entries.
        EnquLocktable diag = new EnquLocktable();
        diag.setDiagLevel(2);
        EnquLocktableEntry[] list = diag.getList("", "", "", "");
        assertEquals(2, list.length);
        assertEquals("lock1_T100", list[1].getName());

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The main methods print their samples on System.out, which is captured here and restored
        // even if they throw.
        System.setOut(new PrintStream(buf, true));
        try {
            EnquLocktableGranule.main(new String[0]);
            EnquLocktableEntry.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().contains("[lock2_T100] [S] [000 lock2 Arg 0]\n"));
        assertTrue(buf.toString(), buf.toString().contains("[lock1_uname] [lock1_tcode] [1] [1] [B]\n"));
    }

    @Test
    public void anUnknownOperationIsRefused() throws Exception {
        try {
            op('X', "someone", granules("UNKNOWN", 'E', 1));
            fail("refusal expected");
        } catch (EnquException e) {
            // Any rc other than 0 or the collision rc 1 passes.
            assertNotEquals(0, e.getReturnCode());
            assertNotEquals(1, e.getReturnCode());
        }
    }
}
