/*
 * Runs the tool as a separate process without -server, so its commands reach the native layer
 * inside that process, and checks the printed text. Each test starts fresh runs with their own
 * arguments. A temporary folder holds the profile and command files, and serves as the working
 * directory where a test reads the history file the tool writes.
 */
package com.sap.bc.krn.enqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EnquLocktableTest without -server: every command goes through EnquLocktable to the native layer. */
public class ToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpShowsTheOverviewAndTheChosenText() throws Exception {
        // With no arguments the tool prints only the help overview; -help command_file adds the
        // text of that topic.
        String overview = Tool.run();
        assertTrue(overview, overview.contains("Get more help details with:"));
        assertFalse(overview, overview.contains("Command file syntax"));

        String cmdFile = Tool.run("-help", "command_file");
        assertTrue(cmdFile, cmdFile.contains("Command file syntax and semantics"));
        assertTrue(cmdFile, cmdFile.contains("'#' within strings will be replaced by the actual loop counter"));
    }

    @Test
    public void versionChecksTheNativeLayer() throws Exception {
        String out = Tool.run("-version");
        assertTrue(out, out.contains("Native Lib Version Check = OK"));
        assertTrue(out, out.contains("NativeLibVersion         = 5"));
        // each info type lands in its own field: the system id is not available here
        assertTrue(out, out.contains("NativeLibSystemId        = 0"));
    }

    @Test
    public void locksAreGrantedListedAndReleased() throws Exception {
        String out = Tool.run("-enq", "-read", "-deq", "-read");
        // Part 1 holds the output of the first read, and part 2 the output of the read after -deq.
        String[] reads = out.split("opcode: 9 read");
        assertTrue(reads[1], reads[1].contains(
                "[name_0] [E] [granule_0] [user_00] [userVB_00] [objname_0] [000] [uname_00] [tcode_0] [1] [1] [ ]"));
        assertTrue(reads[1], reads[1].contains("[name_1] [S] [granule_1]"));
        assertTrue(reads[1], reads[1].contains("List Length = 2"));
        assertTrue(reads[2], reads[2].contains("no locks found"));

        // The same owner enqueuing twice and then calling -deqall leaves nothing, whatever use
        // counts were reached.
        out = Tool.run("-enq", "-enq", "-deqall", "-read");
        assertTrue(out, out.contains("no locks found"));
    }

    @Test
    public void permMarksTheOwnersEntriesBackedUp() throws Exception {
        String out = Tool.run("-enq", "-perm", "-read");
        // After -perm both of the owner's entries show [B] after their two use counts.
        assertEquals(out, 2, Tool.count(out, "[1] [1] [B]"));
    }

    @Test
    public void readFiltersByItsMasks() throws Exception {
        // The masks must all match one entry: name_1 with granule_1 matches the shared entry,
        // while name_0 with granule_1 matches none.
        String out = Tool.run("-enq", "-read", "1", "000", "uname_00", "name_1", "granule_1");
        assertTrue(out, out.contains("[name_1] [S]"));
        assertFalse(out, out.contains("[name_0]"));

        out = Tool.run("-enq", "-read", "1", "000", "uname_00", "name_0", "granule_1");
        assertTrue(out, out.contains("no locks found"));
    }

    @Test
    public void sdLoadRunsInThreadsAndLeavesTheTableEmpty() throws Exception {
        // The output lists threads 0 and 1 for the load, and the table is empty afterwards.
        String out = Tool.run("-times", "1", "-SD", "3", "2", "-read");
        assertTrue(out, out.contains("Threads: 0- 1- "));
        assertTrue(out, out.contains("no locks found"));
        assertFalse(out, out.contains("Exception"));
    }

    @Test
    public void ownerIdsAreSplitByTheirStructure() throws Exception {
        // Type 3 yields two 58-character Owner1 ids that must differ; the structure line must
        // begin with the first 22 characters of the first id.
        String out = Tool.run("-getoid", "1", "3");
        assertTrue(out, out.contains("OwnerIdStructure: 0 22 22 2 24 2 26 32 "));
        Matcher m = Pattern.compile("Owner1 (.{58})\n").matcher(out);
        List<String> ids = new ArrayList<>();
        while (m.find())
            ids.add(m.group(1));
        assertEquals(out, 2, ids.size());
        assertFalse(out, ids.get(0).equals(ids.get(1)));  // type 3 renews both
        assertTrue(out, out.contains("Owner1 Structure: " + ids.get(0).substring(0, 22) + " "));
    }

    @Test
    public void propertiesComeFromTheNativeLayer() throws Exception {
        String out = Tool.run("-getprop");
        assertTrue(out, out.contains("Properties: 100 0 0 0 0 0 0 0 "));
    }

    @Test
    public void stampsRise() throws Exception {
        // Three stamps from one run, each greater than the one before.
        Matcher m = Pattern.compile("Stamp: (\\d+)").matcher(Tool.run("-getstamp", "3"));
        long last = 0;
        for (int i = 0; i < 3; i++) {
            assertTrue(m.find());
            long stamp = Long.parseLong(m.group(1));
            assertTrue(stamp > last);
            last = stamp;
        }
    }

    @Test
    public void configListsTheProfilesEntries() throws Exception {
        File pf = tmp.newFile("test.pf");
        // The profile has a comment line, two entries (one with a trailing comment) and an empty
        // line; only the two entries are listed, without the trailing comment.
        Files.write(pf.toPath(), "# a profile\nSAPSYSTEM = 42\nenque/table_size = 4096   # in kB\n\n".getBytes());
        String out = Tool.run("pf=" + pf, "-config", "-version");
        assertTrue(out, out.contains("List Length = 2"));
        assertTrue(out, out.contains(String.format("%-30s = 42", "SAPSYSTEM")));
        assertTrue(out, out.contains(String.format("%-30s = 4096", "enque/table_size")));
        // The SAPSYSTEM value from the profile reaches the native layer's info.
        assertTrue(out, out.contains("NativeLibSapsystemNr     = 42"));
    }

    @Test
    public void timingsAreTracedAndKeptInTheHistory() throws Exception {
        // The temporary folder is the working directory, so the operation history file lands there
        // and can be read.
        String out = Tool.run(tmp.getRoot(), "-times", "2", "-trace", "2", "-enq", "-getstamp", "1");
        // The trace line gives the total in ms, followed by microsecond parts.
        assertTrue(out, Pattern.compile("lockOp\\(1,\\.\\.\\.\\): \\d+ms +times:\\d+us NaC:\\d+us").matcher(out).find());
        String hist = new String(Files.readAllBytes(
                new File(tmp.getRoot(), "com.sap.bc.krn.enqu.EnquLocktable_OpHist").toPath()));
        assertTrue(hist, hist.contains("Operation time statistics."));
        assertTrue(hist, Pattern.compile("lockOpC\\(1\\) +\\d+").matcher(hist).find());
        assertTrue(hist, hist.contains("getStamp"));
    }

    @Test
    public void diagnosisUsesTestDataAndTracesTheClassName() throws Exception {
        String out = Tool.run("-diag", "2", "-read");
        assertEquals(out, 2, Tool.count(out, "[lock1_T100] [E] [000 lock1 Arg 0]"));
        assertTrue(out, out.contains("List Length = 2"));

        String trace = "Enqu-Trace: com.sap.bc.krn.enqu.EnquLocktable.lockOpJni: entering";
        // -trace_path 1 makes trace lines carry the full class name; without it they show only the
        // method name.
        out = Tool.run("-trace_path", "1", "-trace", "2", "-enq");
        assertTrue(out, out.contains(trace));
        out = Tool.run("-trace", "2", "-enq");
        assertTrue(out, out.contains("Enqu-Trace: lockOpJni: entering"));
        assertFalse(out, out.contains("com.sap.bc.krn.enqu.EnquLocktable."));
    }

    @Test
    public void commandFileRunsEachLineWithItsCounters() throws Exception {
        File cmd = tmp.newFile("enqu.cmd");
        // In pass one the file locks T5 and A5 for u10, and in pass two T6 and A6 for u11, as the
        // assertions below show.
        Files.write(cmd.toPath(), (
                "# two shared granules for the owner of each pass\n"
              + "   1     1  u##  v##   2   000 usr## tc obj    T#   S    A#    2    5   ; lock\n"
              + "   Q     1  u1   u2    3                                               ; read locks\n").getBytes());
        // -uname usr11 makes the final read list only that user's entries.
        String out = Tool.run("-cmd_file", cmd.getPath(), "2", "10", "-uname", "usr11", "-read");
        String[] parts = out.split("opcode: 9 read");
        // Each of the two passes has its lock granted with rc 0.
        assertEquals(out, 2, Tool.count(parts[0], "lockOp rc = 0"));
        assertTrue(out, parts[0].contains("[T5] [S] [A5] [u10] [v10] [obj] [000] [usr10] [tc] [1] [1] [ ]"));
        assertTrue(out, parts[0].contains("[T6] [S] [A6] [u11] [v11] [obj] [000] [usr11] [tc] [1] [1] [ ]"));
        // -read with the user-name mask lists that user's entries only
        assertEquals(out, 2, Tool.count(parts[1], "[usr11]"));
        assertFalse(out, parts[1].contains("[usr10]"));
    }
}
