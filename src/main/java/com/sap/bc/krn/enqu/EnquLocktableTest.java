/*
 * Command-line driver that exercises the EnquLocktable lock-table interface. main first turns argv
 * into a queue of operations (opcode, repeat count, argument, optional command file), using the
 * keyword table that configure_commands builds, and also reads plain options such as trace level,
 * server address and read selectors. It then creates one EnquLocktable, configures it, optionally
 * switches it to client-server mode and runs the queued operations in argv order before exiting.
 * The SD operation either runs SD_OneTransaction batches inline or starts instances of this class
 * as threads. Those threads read static state that main sets first: static_locktable, OwnerId and
 * operation_repeat[operation_nr]. Command files are read line by line through a small word parser
 * that keeps its position in static fields, so only one line is parsed at a time.
 */
package com.sap.bc.krn.enqu;

import com.sap.engine.core.locking.impl2.communication.server.EnquProxyOp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Title: Enqueue client test harness
 */

public class EnquLocktableTest extends Thread {

    private static LogHandler logHandler;

    /**
     * Locktable that main creates, configures and then stores here; endTimeMeasurement reads its
     * last-operation timings, and the SD worker threads send their lock operations through it. It
     * stays null until main assigns it, so neither may run earlier.
     */
    private static EnquLocktable static_locktable;

    /**
     * Internal keyword id for -SD, not a lock-operation character; like the other opcode constants
     * it only has to differ from every other id given to set_command, because main maps an
     * operation back to its name by value.
     */
    private static final int opcode_SD = 6;

    private int trace            = 0;

    /**
     * Timing level: startTimeMeasurement and endTimeMeasurement only measure above 1, getprop
     * prints its microsecond breakdown above 0, and the construction timing in main needs more
     * than 3; the -times operation sets it while the queue runs.
     */
    private static int class_time_statistics = 0;
    private static int class_diag_level = 0;        // use diagnose data
    /**
     * Each TRC variant prints only when this level reaches its threshold, and -trace sets it while
     * argv is being parsed.
     */
    private static int class_trace = 1;             // traceing: 0=None, 1=TRC1, 2=TRC, 3= TRC + execution times
    private static int class_trace_classpath = 0;   // show classpath in trace entries

    /**
     * Owner number appended to the user names in lock operations. main copies -oid into it after
     * parsing, and each SD thread takes the current value and increments it, so with -oid 5 and
     * three threads the owners are 5, 6 and 7 in start order.
     */
    private static int OwnerId = 0;
    /**
     * Synchron argument of the lockOp calls made by the enq/deq/deqall/perm operations and by the
     * perm and dequeue-all calls of SD_OneTransaction; a -sync operation replaces it for the
     * operations queued after it.
     */
    private static int synchronEnquOp = 1;

    private static int lock;

    /**
     * Capacity of the operation queue, that is, the number of command keywords one command line
     * can hold.
     */
    private static final int operation_max  = 300;
    /**
     * Size of the keyword table; configure_commands fills 17 of the 20 slots, and the lookup loops
     * in main scan all 20.
     */
    private static final int command_max    = 20;

    /**
     * These arrays run in parallel, indexed by the position of an operation in the queue: opcode,
     * repeat count (p0), argument (p1) and, for cmd_file, the file name.
     */
    private static int operation_opcode[] = new int[operation_max];
    private static int operation_repeat[] = new int[operation_max];
    private static int operation_arg   [] = new int[operation_max];
    private static int operation_p2    [] = new int[operation_max];
    /**
     * Number of queued operations, which is also the next free queue slot while argv is parsed.
     */
    private static int operation;
    /**
     * Index of the operation being executed; it is static because SD threads read the repeat count
     * of the current operation through it.
     */
    private static int operation_nr;
    private static String operation_cmdfile[] = new String[operation_max];

    /**
     * Keyword table in parallel arrays indexed by cmd_nr: the name without '-', the internal
     * opcode, the default repeat count and the default argument.
     */
    private static String command  [] = new String[command_max];
    private static int    opcode   [] = new    int[command_max];
    private static int    command_repeat [] = new    int[command_max];
    private static int    command_arg    [] = new    int[command_max];
    /**
     * Counts the entries while configure_commands fills the table; main later reuses it as the
     * scan index over the table.
     */
    private static int    cmd_nr = 0;

    public static Object threadLock;


    private static void pr(String s) {  System.out.println(s); }
    private static void pr() {          System.out.println(); }


    private int time_statistics() {
        return class_time_statistics;
    }


    /**
     * Returns 0 when timing is off; endTimeMeasurement ignores its start value in that case, so
     * the pair can wrap every call unconditionally.
     */
    private static long startTimeMeasurement() {
         if (class_time_statistics > 1) {
             return System.currentTimeMillis();
         } else {
             return 0l;
         }
     }


    /**
     * Prints only when timing level and trace level are both above 1. Example: with sn "main: ", a
     * start at 1000 ms and a stop at 1012 ms, it prints "main: : lockOp(1,...): 12ms" followed by
     * the microsecond figures that static_locktable reports for its last operation.
     */
    private static void endTimeMeasurement(long startTime, String prefix, String text) {
         if (class_time_statistics > 1) {
             long stoptime = System.currentTimeMillis();
             if (trace_level() > 1)
             TRC1(prefix + ": " + text +": "+ (stoptime-startTime) + "ms  "
             +" times:" + static_locktable.getLastOpUs()           + "us "
             +"NaC:"    + static_locktable.getLastNativeCallUs()   + "us "
             +"Nat:"    + static_locktable.getLastNativeCalleeUs() + "us "
             +"Enq:"    + static_locktable.getLastEnqSrvCallUs()   + "us "
             +"UpC:"    + static_locktable.getLastNativeUpCallUs()  + "us");
         }
     }


    /**
     * Changes only this class's own trace threshold; main hands the level to the locktable
     * separately through its setTrace when it creates it.
     */
    public static void setTrace(int trace) {
         class_trace = trace;
     }


    public static void setDiagLevel (int level) {
        class_diag_level = level;
    }


    private int diag_level() {
        return class_diag_level;
    }


    static private void internal_TRC(String x) {
        pr(x);
    }


    static private int trace_level() {
        return class_trace;
    }


    /**
     * TRC, TRC1 and TRC3 print through pr when the trace level is at least 2, 1 and 3
     * respectively; TRCERR uses the same threshold as TRC1 but writes to logHandler instead of
     * stdout.
     */
    static private void TRC(String x) {
        if (class_trace >= 2)
            internal_TRC(x);
    }


    static private void TRC1(String x) {
        if (class_trace >= 1)
            internal_TRC(x);
    }


    static private void TRC3(String x) {
        if (class_trace >= 3)
            internal_TRC(x);
    }


    static private void TRCERR(String x) {
        if (class_trace >= 1)
            logHandler.logError("ERROR: " +x);
    }


    /**
     * Runs one benchmark transaction for owner clientOid: nrOfLocks single-granule enqueues, one
     * perm request and three dequeue-all requests, all with the same user, userVB and uname.
     * Example: nrOfLocks 2 and clientOid 3 lock name_SD_0/granule_SD_03 and
     * name_SD_1/granule_SD_13 for user "user_SD3".
     */
    private static void SD_OneTransaction(EnquLocktable locktable, int nrOfLocks, int clientOid)
            throws IllegalStateException, IOException {

        // A one-element array is reused so that each enqueue call carries exactly one granule; a
        // fresh granule object is placed in it on each pass.
        EnquLocktableGranule[] granule = new EnquLocktableGranule[1];
        String granuleName = "";

        try {

        // enqueue N locks
        for (int i=0; i < nrOfLocks; i++) {
          granule[0] = new EnquLocktableGranule("", ' ', "");
          granuleName  = ("granule_SD_"+i+""+clientOid);
          granule[0].set( ("name_SD_"+i), 'E', granuleName);
          // The enqueues always pass 0 as the synchron argument, unlike the later calls, which
          // pass synchronEnquOp.
          locktable.lockOp('1',
                           0,
                           0,
                           ("user_SD"+clientOid),
                           ("userVB_SD"+clientOid) ,
                           ('2'), // user type
                           "000", // client
                           ("uname_SD"+clientOid),
                           "tcode_SD", // tcode
                           "objname_SD",
                           granule) ;
        }

        // enqueue perm
        locktable.lockOp('P',
                         0,
                         synchronEnquOp,
                         ("user_SD"+clientOid),
                         ("userVB_SD"+clientOid),
                         ('2'), // user type
                         "000", // client
                         ("uname_SD"+clientOid),
                         "tcode_SD", // tcode
                         "objname_SD",
                         null) ;

        // '3' is DEQUEUE_ALL and uses the same owner fields as the enqueues above; the request is
        // sent three times in a row with identical arguments.
        locktable.lockOp('3', // dequeue_all,
                         0,
                         synchronEnquOp,
                         ("user_SD"+clientOid),
                         ("userVB_SD"+clientOid),
                         ('2'), // user type
                         "000", // client
                         ("uname_SD"+clientOid),
                         "tcode_SD", // tcode
                         "objname_SD",
                         null) ;

        locktable.lockOp('3', // dequeue_all,
                         0,
                         synchronEnquOp,
                         ("user_SD"+clientOid),
                         ("userVB_SD"+clientOid),
                         ('2'), // user type
                         "000", // client
                         ("uname_SD"+clientOid),
                         "tcode_SD", // tcode
                         "objname_SD",
                         null) ;

        locktable.lockOp('3', // dequeue_all,
                         0,
                         synchronEnquOp,
                         ("user_SD"+clientOid),
                         ("userVB_SD"+clientOid),
                         ('2'), // user type
                         "000", // client
                         ("uname_SD"+clientOid),
                         "tcode_SD", // tcode
                         "objname_SD",
                         null) ;
        } catch (EnquException e) {
                // An EnquException skips the rest of this transaction; it is printed with its
                // return code, and the caller goes on with its next transaction. IOException and
                // IllegalStateException still reach the caller.
                pr ("EnqueException " + e.getMessage() + " " + e.getReturnCode() );
        }
    }


 /**
  * Appends one keyword entry at cmd_nr. The defaults stay in force whenever argv gives no numeric
  * parameters after the keyword.
  */
 private static void set_command(String cname, int opc, int def_repeat, int def_arg) {

     command        [cmd_nr] = cname;
     opcode         [cmd_nr] = opc;
     command_repeat [cmd_nr] = def_repeat;
     command_arg    [cmd_nr] = def_arg;
     cmd_nr++;
 }


  /**
   * Internal operation ids used by the execution switch in main. For enq, deq, deqall and perm,
   * main maps them to the lock-operation characters '1', '2', '3' and 'P' before calling lockOp.
   */
  private final static int opcode_enq        = 1;
  private final static int opcode_deq        = 2;
  private final static int opcode_deqall     = 3;
  private final static int opcode_gendeqall  = 4;
  private final static int opcode_getoid     = 7;
  private final static int opcode_getprop    = 8;
  private final static int opcode_read       = 9;
  private final static int opcode_getstamp   = 10;
  private final static int opcode_version    = 11;
  private final static int opcode_times      = 12;
  private final static int opcode_timesfifo  = 13;
  private final static int opcode_sync       = 14;
  private final static int opcode_perm       = 15;
  private final static int opcode_config     = 16;
  private final static int opcode_proxy      = 17;
  private final static int opcode_cmdfile    = 18;


 /**
  * Builds the keyword table. It relies on cmd_nr starting at 0, so it runs once, before main
  * reuses cmd_nr as a scan index. Defaults: -enq with no numbers means one repetition with
  * argument 2 (user type '2'), and -timesfifo alone means a fifo of 2000.
  */
 private static void configure_commands() {

     set_command("times"    , opcode_times       ,    0, 0);
     set_command("timesfifo", opcode_timesfifo ,   2000, 0);
     set_command("version"  , opcode_version   ,    1, 0);
     set_command("enq"      , opcode_enq       ,    1, 2);
     set_command("deq"      , opcode_deq       ,    1, 2);
     set_command("deqall"   , opcode_deqall    ,    1, 3);
     set_command("perm"     , opcode_perm      ,    1, 0);
     set_command("read"     , opcode_read      ,    1, 0);
     set_command("SD"       , opcode_SD        ,    1, 0);
     set_command("getoid"   , opcode_getoid    ,    1, 1);
     set_command("gendeqall", opcode_gendeqall ,    1, 0);
     set_command("getprop"  , opcode_getprop   ,    1, 0);
     set_command("getstamp" , opcode_getstamp  ,    1, 0);
     set_command("sync"     , opcode_sync      ,    0, 0);
     set_command("config"   , opcode_config    ,    1, 0);
     set_command("proxy"    , opcode_proxy     ,    0, 0);
     set_command("cmd_file" , opcode_cmdfile   ,    1, 0);
 }


/**
 * Each help printer shows extra expert-only lines when expert is above 0, which is set by -expert
 * anywhere in argv, because help is printed only after all options have been read.
 */
private static void helptext_examples(int expert) {

     pr("Sample commands:");
     pr("");
     pr("#connect to enqueue-server at host enqhost.example port 3215, read lock table  ");
     pr("java -cp jenqulib.jar com.sap.bc.krn.enqu.EnquLocktableTest -server enqhost.example 3215 -read");
     pr("");
     pr("#connect to enqueue-server, run enqueue-load equiv of 10 SD benchmark turns in 2 threads");
     pr("java -cp jenqulib.jar com.sap.bc.krn.enqu.EnquLocktableTest -server enqhost.example 3215 -SD 10 2");
     pr("");
     pr("# ... same with 2 parallel client-server connections");
     pr("java -cp jenqulib.jar com.sap.bc.krn.enqu.EnquLocktableTest -server enqhost.example 3215 BBB 1 -SD 10 2");
     pr("");
     pr("# ... run commands as defined in command file enqu.cmd. See -helf command_file for details");
     pr("java -cp jenqulib.jar com.sap.bc.krn.enqu.EnquLocktableTest -server enqhost.example 3215 -cmd_file enqu.cmd");
     pr("");
     pr("# ... connect via JNI native interface to enqueue-server. Addressing via profile");
     pr("java -cp jenqulib.jar com.sap.bc.krn.enqu.EnquLocktableTest pf=enqclient.pf -cmd_file enqu.cmd");
     pr("");
     if (expert > 0) {
         pr("# ... run as Java/JNI proxy, listen to port 3215, with 2 threads");
         pr("java -cp jenqulib.jar com.sap.bc.krn.enqu.EnquLocktableTest -proxy 3215 2");
         pr("");
     }
 }


private static void helptext_commands(int expert) {

     pr("Commandline options for tracing and diagnosis:");
     pr("-trace      ; set trace level (0..2)");
     pr("-times      ; activate time statistics (0..2)");
     if (expert > 0) {
       pr("-trace_path ; preceed trace output with full classpath (0/1)");
       pr("-diag       ; use test data (0..2)");
       pr("-timesfifo  ; size time history fifo, parameter: fifo size");
     }
     pr();
     pr("Commandline options for enqueue operations:");
     pr("-version    ; get version number of the EnquLocktable class");
     pr("-server     ; connect via java/server communication to standalone enqueue server");
     pr("            ; parameters: <host> <port> <sysname> <nr-of-connections");
     pr("-read       ; read locktable contents <repeat-count>");
     pr("            ; parameters: <client> <uname> <name> <arg>");
     pr("-enq        ; enque <repeat-count> <scope>");
     pr("-deq        ; deque <repeat-count> <scope>");
     pr("-deqall     ; dequeue_all <repeat-count> <scope>");
     pr("-SD         ; run SD benchmark load equivalent in parallel threads");
     pr("            ; parameetrs: <repeat-count> <concurrent threads>");
     pr("-getstamp   ; get unique upcounting stamp, parameter: <repeat-count>");
     pr("-cmd_file   ; run commands as defined in commandfile, details see -help cmd_file");
     pr("            ; parameters: < file> <repeat-count> <start-count>");
     pr("-help       ; get help text");
     if (expert > 0) {
       pr("-perm       ; backup <repeat-count>");
       pr("-getoid  <n> <type>    ; repeat count, get/renew iod [0,1,2,3]");
       pr("-gendeqall <n>         ; repeat count, generic dequeue all");
       pr("-getprop <n>           ; repeat count, get properties ");
       pr();
       pr("-client client nr      ; selectparameter for read operation");
       pr("-uname  user name      ; selectparameter for read operation");
       pr("-name   table name     ; selectparameter for read operation");
       pr("-arg    lock arg.      ; selectparameter for read operation");
       pr();
       pr("-ensadmtest <host> <port>  ; EnsAdmDummyRequest.Test <host> <port>");
       pr();
       pr("-proxy <port> <threads>    ; enter java/JNI-enqueue proxy mode");
       pr();
       pr("-oid    owner id");
     }
     pr();
     pr("commandline options can occur repeatedly and are processed according their occurrance ");
     pr("in the commandline string.");
     pr();
 }


/**
 * The column order shown matches the order in which main reads the words of a command-file line:
 * op, sync, user, userVB, user type, client, uname, tcode, object, granule name, mode, arg,
 * repeat, start count.
 */
private static void helptext_command_file(int expert) {

     pr("Command file syntax and semantics");
     pr("");
     pr("#Op | Sy | Lock-Owner Id | SelfIdentificat |   Granule     |  Repeat ");
     pr("#Cd | nc | User UsVB Scp | Cli Name TA Obj | Name Mode Arg | Cnt Cnt0");
     pr("----+----+---------------+-----------------+---------------+---------");
     pr("   1     1  u1   u2    2   000 name tc obj    T1   E    A1    1    0   ; lock");
     pr("   2     1  u1   u2    2   000 name tc obj    T1   E    A1    10   0   ; unlock");
     pr("   3     1  u1   u2    3                                               ; dequeue-all");
     pr("   Q     1  u1   u2    3                                               ; read locks");
     pr();
     pr("'#' within strings will be replaced by the actual loop counter");
     pr("see -help for more OpCodes");
     pr();
 }


private static void helptext_enqueue_opcodes(int expert) {

     pr("Enqueue Opcodes as defined in enqueue implementation (enxx.h)");
     if (expert > 0) {
       pr("' ' NOP              '-' RESET_STATISTICS ");
     }
     pr("'0' STATISTICS       'N' GET_STAMP        ");
     pr("'1' ENQUEUE          'O' STATE_TRANSFER   ");
     pr("'2' DEQUEUE          'P' ENQUEUE_PERM     ");
     pr("'3' DEQUEUE_ALL      'Q' QUERY            ");
     pr("'4' CLEANUP_USER     'R' REMOVE           ");
     pr("'5' REMOVE_GEN       ");
     if (expert > 0) {
       pr("'7' GETUSER          'F' ENQUEUE_OFF        ");
       pr("'8' CLRSTAT          'G' GET_ENQID          ");
       pr("'9' GETSTAT          'H' GET_HRES_TIME      ");
       pr("'A' ACTUAL_FILE      'J' SET_ENQID          ");
       pr("'B' BCK_ON           'S' ENQUEUE_STATE      ");
       pr("'C' COMPRESS         'T' ENQUEUE_ON         ");
       pr("'D' DUMP             'V' VERIFY             ");
       pr("'E' BCK_OFF          ");
     }
     pr("'X' LOG_ON           'x' LOG_ON_UNAME     ");
     pr("'Y' LOG_OFF          'y' LOG_OFF_TRUNC    ");
     pr("'Z' LOG_ON_REPL      'z' LOG_OFF_REPL     ");
     pr();
}


/**
 * Works in two passes. The first reads all of argv, queues command keywords and stores option
 * values. The second creates the locktable and runs the queue in order, then exits through
 * System.exit.
 */
public static void main(String[] argv)
  {
  // Prefix for main's output lines and for the labels of its timing measurements.
  String         sn = new String("main: ");
  int            helptype   = 0;
  int            expert     = 0;
  EnquLocktable  locktable  = null;
  // Initial size of the locktable's time history; a -timesfifo operation replaces it later in the
  // queue.
  int            timesfifo_size = 1000;
  // Read selectors default to a single blank until -read, -client, -uname, -name or -arg supply
  // values.
  String         uname = new String(" ");
  String         client_s = new String(" ");
  String         name = new String(" ");
  String         arg = new String(" ");
  int            ownerId = 0;
  long           startTime = 0l;
  String         host = null;
  String         service    = null;
  String         serverHost = null;
  // Kept when -server is followed by only a host and a service.
  String         systemName = "???";
  int            noOfConns = 1;
  String         serverport = null;

  // Printed before any argument is looked at, so it also appears for help and for -ensadmtest
  // runs.
  pr("EnquLocktable Version JNI   : " + EnquLocktable.getVersion());

    configure_commands();
    operation = 0;

 // **** process options ****
   for (int i=0; i < argv.length; i++)  {
       // Every argv word is compared with every keyword. The words after a keyword are read by
       // index and are then visited again by this outer loop, where they match nothing unless they
       // start like an option.
       cmd_nr = 0;
       while (cmd_nr < command_max) {
         if (argv[i].compareTo("-" + command[cmd_nr]) == 0) {
             if ((i < argv.length)) {
             operation_opcode[operation] = opcode[cmd_nr];
             operation_repeat[operation] = command_repeat[cmd_nr];
             operation_arg   [operation] = command_arg   [cmd_nr];
             // For cmd_file the file name is taken only if the next word does not start with '-';
             // otherwise it stays null and the operation later does nothing. Example: "-cmd_file
             // enqu.cmd 3 10" gives file enqu.cmd, repeat 3 and start count 10.
             if (operation_opcode[operation] == opcode_cmdfile) {
                if (i+1 < argv.length && argv[i+1].charAt(0) != '-') {   // next word no option, treat as file name
                    operation_cmdfile[operation] = argv[i+1];
                }
                // Repeat count and start count are reset to 1 and 0 here, overriding the table
                // defaults, and stay at those values when the words are missing or not numeric.
                operation_repeat [operation] = 1;
                try {
                    operation_repeat [operation] = Integer.parseInt(argv[i+2]);
                } catch (NumberFormatException      e) {
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                operation_arg    [operation] = 0;
                try {
                    operation_arg    [operation] = Integer.parseInt(argv[i+3]);
                } catch (NumberFormatException      e) {
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                pr ("cmdfile: " + operation_cmdfile[operation] +
                    " repeat: "   + operation_repeat[operation] +
                    " cnt_0: "    + operation_arg[operation] );
             } else {
                // For the other keywords the two parameters are parsed independently, and each one
                // keeps its table default if parsing fails. Example: "-SD 10 2" gives repeat 10
                // and argument 2, while in "-enq -trace 1" the repeat stays 1 and the argument
                // becomes 1.
                try {
                    operation_repeat[operation] = Integer.parseInt(argv[i+1]);
                } catch (NumberFormatException      e) {
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                try {
                    operation_arg   [operation] = Integer.parseInt(argv[i+2]);
                } catch (NumberFormatException      e) {
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                TRC1("[" + operation + "]:" +command[cmd_nr]+" p0: "+operation_repeat[operation]+" p1: "+operation_arg[operation]);
             }
              operation ++;
             }
         }  // if command keyword
         cmd_nr++;
       }
       // A missing or non-numeric value turns classpath tracing on (1) instead of leaving it
       // unchanged.
       if (argv[i].compareTo("-trace_path") == 0) {
           if ((i < argv.length)) {
               try {
                   class_trace_classpath = Integer.parseInt(argv[i+1]);
               } catch (NumberFormatException      e) {
                   class_trace_classpath = 1; // default: on
               } catch (ArrayIndexOutOfBoundsException e) {
                   class_trace_classpath = 1; // default: on
               }
               TRC1("trace_classpath: "+class_trace_classpath);
           }
       }
       // Host, service, system name and connection count are taken in sequence, each only if the
       // word before it was taken and the word itself does not start with '-'. Example: "-server h
       // 3215 BBB 1" sets all four, while "-server h 3215 -SD 10 2" keeps system name "???" and
       // one connection.
       if ((argv[i].compareTo("-server") == 0) ||
           (argv[i].compareTo("-server_host_port") == 0)) {
           if (argv.length > i+1) {
              try {
                 if (argv[i+1].charAt(0) != '-') { // next word no option, treat as server host
                     serverHost = argv[i+1];
                     TRC1("serverHost : "+ serverHost);
                     if (argv[i+2].charAt(0) != '-') { // next word no option, treat as service
                         service = argv[i+2];
                         TRC1("Service    : "+ service);
                         if (argv[i+3].charAt(0) != '-') { // next word no option, treat as systemName
                             systemName = argv[i+3];
                             TRC1("SystemName : "+ systemName);
                             if (argv[i+4].charAt(0) != '-') { // next word no option, treat as number-of-connections
                                 noOfConns = Integer.parseInt(argv[i+4]);
                                 TRC1("NoOfConn   : "+ noOfConns);
                             }
                         }
                     }
                 }
              } catch (NumberFormatException e) {
              } catch (ArrayIndexOutOfBoundsException e) {
              }
           }
       }
       // The word right after -read is its repeat count, which the keyword scan above has already
       // queued, so the selectors come from the next four words. Example: "-read 1 000 u1 T1 A1"
       // sets client 000, uname u1, name T1 and arg A1.
       if (argv[i].compareTo("-read") == 0) {
           if (argv.length > i+1) {  // read op has parameters
              try {
                 if (argv[i+2].charAt(0) != '-') { // next word no option, treat as client string
                    client_s = " ";
                    client_s = argv[i+2];
                    TRC1("client : "+ client_s);
                    if (argv[i+3].charAt(0) != '-') { // next word no option, treat as uname
                       uname       = " ";
                       uname   = argv[i+3];
                       TRC1("uname  : "+ uname);
                       if (argv[i+4].charAt(0) != '-') { // next word no option, treat as name
                           name        = " ";
                           name    = argv[i+4];
                           TRC1("name   : "+ name);
                           if (argv[i+5].charAt(0) != '-') { // next word no option, treat as arg
                               arg         = " ";
                               arg     = argv[i+5];
                               TRC1("arg    : "+ arg);
                           }
                       }
                    }
                 }
              } catch (NumberFormatException e) {
              } catch (ArrayIndexOutOfBoundsException e) {
              }
           }
       }
       // A -client with no following word sets the selector back to a single blank; -uname, -name
       // and -arg below behave the same way.
       if (argv[i].compareTo("-client") == 0) {
           if ((i < argv.length)) {
               try {
                   client_s = argv[i+1];
               } catch (ArrayIndexOutOfBoundsException e) {
                   client_s = " ";
               }
               TRC1("client : "+client_s);
           }
       }
       if (argv[i].compareTo("-uname") == 0) {
           if ((i < argv.length)) {
               try {
                   uname = argv[i+1];
               } catch (ArrayIndexOutOfBoundsException e) {
                   uname = " ";
               }
               TRC1("uname : "+uname);
           }
       }
       if (argv[i].compareTo("-name") == 0) {
           if ((i < argv.length)) {
               try {
                   name = argv[i+1];
               } catch (ArrayIndexOutOfBoundsException e) {
                   name = " ";
               }
               TRC1("name  : "+name);
           }
       }
       if (argv[i].compareTo("-arg") == 0) {
           if ((i < argv.length)) {
               try {
                   arg = argv[i+1];
               } catch (ArrayIndexOutOfBoundsException e) {
                   arg = " ";
               }
               TRC1("arg : "+arg);
           }
       }
       // A missing value resets the owner id to 0, while a non-numeric value leaves the previous
       // one.
       if (argv[i].compareTo("-oid") == 0) {
           if ((i < argv.length)) {
             try {
                 ownerId = Integer.parseInt(argv[i+1]);
             } catch (NumberFormatException      e) {
             } catch (ArrayIndexOutOfBoundsException e) {
                 ownerId = 0;
             }
             TRC1("ownerId : "+ownerId);
           }
       }
       // The new level takes effect at once, so TRC1 messages from options parsed after -trace
       // follow it, and those parsed before it use the level in force at that point.
       if (argv[i].compareTo("-trace") == 0) {
           if (i < argv.length) {
             try {
                 class_trace = Integer.parseInt(argv[i+1]);
             } catch (NumberFormatException      e) {
             } catch (ArrayIndexOutOfBoundsException e) {
             }
             TRC1("trace : "+class_trace);
           }
       }
       if (argv[i].compareTo("-diag") == 0) {
           if (i < argv.length) {
             try {
                 class_diag_level = Integer.parseInt(argv[i+1]);
             } catch (NumberFormatException      e) {
             } catch (ArrayIndexOutOfBoundsException e) {
             }
             TRC1("diag : "+class_diag_level);
           }
       }
       // The values of -H, -I and -P are used only by -ensadmtest.
       if (argv[i].compareTo("-H") == 0) {
           if ((i+1 < argv.length)) {
               host = argv[i+1];
               TRC1("serverhost = " + host);
           }
       }
       if (argv[i].compareTo("-I") == 0) {
           if ((i+1 < argv.length)) {
               // The argument is prefixed with the digits 32 as text, so "-I 15" gives port
               // "3215".
               serverport = new String("32" + argv[i+1]);
               TRC1("serverport = " + serverport);
           }
       }
       if (argv[i].compareTo("-P") == 0) {
           if ((i+1 < argv.length)) {
               serverport = argv[i+1];
               TRC1("serverport = " + serverport);
           }
       }
       // It needs two words after the keyword. When they are there, it runs the test and exits at
       // once, so queued operations and any options after it are never processed.
       if (argv[i].compareTo("-ensadmtest") == 0) {
           if (argv.length > i+2) {  // has parameters
              try {
                 if (argv[i+1].charAt(0) != '-') { // next word no option, treat as host
                    host     = argv[i+1];
                    TRC1("serverhost : "+ host);
                    if (argv[i+2].charAt(0) != '-') { // next word no option, treat as port
                       serverport = argv[i+2];
                       TRC1("serverport : "+ serverport);
                    }
                 }
              } catch (NumberFormatException e) {
              } catch (ArrayIndexOutOfBoundsException e) {
              }
              pr("EnsAdmDummyRequest.Test( " + host + ", " + serverport + " )");
              EnsAdmDummyRequest.Test(host, serverport);
              System.exit(0);
          }
       }
       // -help alone selects the examples (1); a topic word selects 2 to 4, and an unknown topic
       // keeps 1. Parsing continues, so the other options still get read.
       if (argv[i].compareTo("-help") == 0) {
        helptype = 1;
        try {
          if ((argv.length > i) && (argv[i+1].charAt(0) != '-')) {
              if (argv[i+1].compareTo("examples") == 0) {
                  helptype = 1;
              } else if (argv[i+1].compareTo("command_options") == 0) {
                  helptype = 2;
              } else if (argv[i+1].compareTo("command_file") == 0) {
                  helptype = 3;
              } else if (argv[i+1].compareTo("enqueue_opcodes") == 0) {
                  helptype = 4;
              }
          }
        } catch (NumberFormatException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        }
       }
       if (argv[i].compareTo("-expert") == 0) {
            expert = 1;
       }
   }  // options

  // With no arguments at all, helptype stays 0, so only the general hint list is printed; in both
  // cases the program exits before any locktable is created.
  if ((argv.length == 0) | (helptype > 0)) {

        pr("EnquLocktableTest - test tool for enqueue java interface");
        pr("");
        pr("Get more help details with:");
        pr("-help examples");
        pr("-help command_options");
        pr("-help command_file");
        pr("-help enqueue_opcodes");
        pr("");

        switch (helptype) {
        case 1:
             helptext_examples(expert);
             break;
        case 2:
             helptext_commands(expert);
             break;
        case 3:
             helptext_command_file(expert);
             break;
        case 4:
             helptext_enqueue_opcodes(expert);
             break;
        }

        System.exit(0);
   }

  // The -oid value reaches the shared counter only after parsing, so the SD threads start counting
  // from it.
  OwnerId = ownerId;

  // ***** now we got the arguments, prepare calls *****
  try {
       // instantiate and initialize enqclient
      if (class_time_statistics > 3) {
          startTime = System.currentTimeMillis();
      }

      locktable = new EnquLocktable();

      if (class_time_statistics > 3) {
          long stopTime = System.currentTimeMillis();
          pr(sn +"new EnquLocktable : " + (stopTime-startTime) + "ms" );
      }

      // The locktable is configured before it is published in static_locktable and before any
      // operation uses it.
      locktable.setTrace(class_trace);
      locktable.setTraceClasspath(class_trace_classpath);
      locktable.setDiagLevel(class_diag_level);
      locktable.setTimeStatistics(class_time_statistics);
      locktable.setTimeHistory(timesfifo_size);

      static_locktable = locktable;

      // replicate arguments
      String[] argv_copy = new String[argv.length];
      for (int i=0; i < argv.length; i++)
        argv_copy[i] = new String(argv[i]);

      locktable.initialize_args(argv_copy);

      // Client-server mode is set up only when -server supplied a host; otherwise the locktable
      // keeps whatever initialize_args set up.
      if (serverHost != null) {
          pr("Call Client:  Host=" +serverHost+ " Service=" +service+
             " SystemName="+systemName+" NoOfConns="+noOfConns);
          locktable.setClientServer(serverHost, service, systemName, noOfConns);
      }

      if (class_time_statistics > 0) {
          for (int rep=0; rep < 3; rep++) {
              long t0 = locktable.getStampUs();
              long t1 = locktable.getStampUs();
              pr(sn+" " + "pfclock basic overhead      = "+ (locktable.getDelta2Us(t0,t1))+"us");
          }
          for (int rep=0; rep < 3; rep++) {
              long t0 = locktable.getElapsed();
              long t1 = locktable.getElapsed();
              pr(sn+" " + "gettimeofday basic overhead = "+ (locktable.getDelta2Us(t0,t1))+"us");
          }
      }

   // Operations run in argv order; operation_nr is static, so SD threads started here can see
   // which operation they belong to.
   for (operation_nr = 0; operation_nr < operation; operation_nr++)  {
      String opcodename = "";
      // Reverse lookup of the keyword name for the log line; the table ids are distinct, so at
      // most one entry matches.
      for (int j=0; j < command_max; j++)  {
          if (opcode[j] == operation_opcode[operation_nr]) {
              opcodename = command[j];
          }
      }
      pr(); pr("Loop ["+operation_nr+"] of ["+(operation)
          +"]"
          +"  opcode: "+operation_opcode[operation_nr]+" "+opcodename+" "
          +"  p0: "+operation_repeat[operation_nr]+"  P1: "+operation_arg[operation_nr]);

      switch (operation_opcode[operation_nr]) {

      case opcode_enq :
      case opcode_deq :
      case opcode_deqall :
      case opcode_perm :
     // The argument selects the user type: 1 gives '1', and any other value, such as the deqall
     // default of 3, gives '2'.
     for (int i=0; i < operation_repeat[operation_nr]; i++) {
          char  lockOpUserType;
                switch (operation_arg[operation_nr]) {
                case 1 :  lockOpUserType = '1'; break;
                case 2 :  lockOpUserType = '2'; break;
                default : lockOpUserType = '2'; break;
                }

          int LockOp;
          switch (operation_opcode[operation_nr]) {
          case opcode_enq : LockOp = '1'; break;
          case opcode_deq : LockOp = '2'; break;
          case opcode_deqall : LockOp = '3'; break;
          case opcode_perm :  LockOp = 'P'; break;
          default :         LockOp = '1'; break;  // order: 1 ENQUEUE or 2 DEQUEUE
          }

          // Only enq and deq send granules: two fixed ones, name_0 in mode 'E' and name_1 in mode
          // 'S'. deqall and perm pass null, so every repetition addresses the same two locks for
          // the same owner.
          EnquLocktableGranule[] granule = null;
          if ((operation_opcode[operation_nr] == opcode_enq) | (operation_opcode[operation_nr] == opcode_deq)) {
           granule = new EnquLocktableGranule[2];
           granule[0] = new EnquLocktableGranule("name_0", 'E', "granule_0");
           granule[1] = new EnquLocktableGranule("name_1", 'S', "granule_1");
          }

          long synctime = startTimeMeasurement();

          // The owner fields carry OwnerId, so "-oid 7" gives user "user_07" and uname "uname_07".
          locktable.lockOp( (char)LockOp,
                            0,            // flags
                            synchronEnquOp,
                            "user_0"+OwnerId,
                            "userVB_0"+OwnerId,
                            lockOpUserType, // '2'
                            "000", // client
                            "uname_0"+OwnerId,
                            "tcode_0", // tcode
                            "objname_0", // pgm
                            granule
                            );

          endTimeMeasurement(synctime,sn,"lockOp("+ ((char)LockOp )+",...)");

          }
          break;

      // Argument 0 runs the turns inline with owner 0. Any other value is the thread count, and
      // each thread runs the full repeat count itself.
      case opcode_SD :

       if (operation_arg[operation_nr] == 0) {

        // connect to enqueue directly
        for (int i=0; i < operation_repeat[operation_nr]; i++) {
          // One turn is four transactions with 1, 7, 12 and 1 locks, that is 21 enqueues, plus 4
          // perm and 12 dequeue-all requests.
          SD_OneTransaction(static_locktable, 1, 0);
          SD_OneTransaction(static_locktable, 7, 0);
          SD_OneTransaction(static_locktable, 12, 0);
          SD_OneTransaction(static_locktable, 1, 0);
          }

       } else {
        // connect to enqueue as multi-thread
           int nrOfThreads = operation_arg[operation_nr];
           Thread[] sourceThreads = new Thread[nrOfThreads];
           // start threads
           for (int i = 0; i < nrOfThreads; i++) {
              // Each thread is a new instance of this class whose run() reads static state only.
              // The 10 ms pause between starts spaces out their first requests.
              sourceThreads[i] =  new EnquLocktableTest();
              sourceThreads[i].start();
              sleep(10);
           }
           // wait until all threads have finished
           boolean running = true;
           // Polls once a second and prints one line such as "Threads: 0+ 1- ", where + means
           // still alive. It ends after the first pass that finds no thread alive, so the next
           // operation starts only after all threads are done.
           while (running) {
              System.out.print("Threads: ");
              running = false;
              for (int i = 0; i < nrOfThreads; i++) {
                if (sourceThreads[i] != null) {
                    System.out.print(i);
                    if (sourceThreads[i].isAlive()) {
                         System.out.print("+ ");
                         running = true;
                    } else {
                         System.out.print("- ");
                    }
                }
              }
              pr();
              sleep(1000);
           }
       }  //threads
       break;

      case opcode_getoid :
            int type = 0;

     for (int i=0; i < operation_repeat[operation_nr]; i++) {

            type = operation_arg[operation_nr];

            // fetch long Oid form

            long synctime = startTimeMeasurement();

            // The structure holds (offset, length) pairs into oname[0]. Example: {0,4,4,6} gives
            // owner[0] = oname[0].substring(0,4) and owner[1] = oname[0].substring(4,10).
            // getOwnerIDs must therefore return at least two strings, and every pair must fall
            // inside the first one.
            int Oid[] = locktable.getOwnerIDsStructure();

            endTimeMeasurement(synctime,sn,"getOwnerIDsStructure()");

            String[] owner = new String[Oid.length/2];

            System.out.print(sn+" OwnerIdStructure: " );
            for (int j=0; j<Oid.length; j++) System.out.print(Oid[j] +" ");
            pr();

            synctime = startTimeMeasurement();

            // The type comes from the -getoid argument, which defaults to 1.
            String oname[] = locktable.getOwnerIDs(type);

            endTimeMeasurement(synctime,sn,"getOwnerIDs(0)");

            for (int j=0; j< Oid.length/2; j++) {
                owner[j] = new String (oname[0].substring(Oid[j*2], Oid[j*2]+Oid[j*2+1] ) );
            }
            System.out.print(sn+" Owner1 Structure: " );
            for (int j=0; j<owner.length; j++) System.out.print(owner[j] +" ");
            pr();

            pr();
            pr(sn+" Owner1 "+oname[0]);
            pr(sn+" Owner2 "+oname[1]);
            pr("");

            type = operation_arg[operation_nr];

            synctime = startTimeMeasurement();

            oname = locktable.getOwnerIDs(type);

            endTimeMeasurement(synctime,sn,"getOwnerIDs("+type+")");

            pr(sn+" Owner1 "+oname[0]);
            pr(sn+" Owner2 "+oname[1]);

            synctime = startTimeMeasurement();
            oname = locktable.getOwnerIDs(type);
            endTimeMeasurement(synctime,sn,"getOwnerIDs("+type+")");
        }
        break;

      case opcode_getprop :
      for (int i=0; i < operation_repeat[operation_nr]; i++) {
            // Prints the property values on one line; the timing breakdown is added only when the
            // timing level is above 0.
            int propvalue[] = locktable.getProperties();
            System.out.print(sn+" Properties: " );
            for (int j=0; j<propvalue.length; j++) System.out.print(propvalue[j] +" ");
            if (class_time_statistics > 0) {
                pr(" times:"+locktable.getLastOpUs()
                                    +"us Nat:"+locktable.getLastNativeCallUs()+"us"
                                    + " / "+locktable.getLastNativeCalleeUs()+"us"
                                    +" Enq:"+locktable.getLastEnqSrvCallUs()+"us"
                                    +" Up:" +locktable.getLastNativeUpCallUs()+"us");
            }
            pr();
        }
        break;

        // read locktable
      case opcode_read :
     for (int i=0; i<operation_repeat[operation_nr]; i++) {

            long synctime = startTimeMeasurement();

            // Uses the selectors from -read, -client, -uname, -name and -arg; a null result is
            // reported as no locks.
            EnquLocktableEntry[] record = locktable.getList(client_s, uname, name, arg);

            endTimeMeasurement(synctime,sn,"getList()");

        if (record == null) {
            pr("no locks found");
        } else {
            for (int e=0; e < record.length; e++) {
               // truncBlanks shortens long blank runs before ']' so that each entry fits on a
               // readable line.
               pr(truncBlanks(record[e]));
               record[e] = null;
            }
            pr("List Length = "+record.length);
            record = null;
        }
            pr();
      }
            break;

      case opcode_getstamp :
  for (int i=0; i<operation_repeat[operation_nr]; i++) {

             long synctime = startTimeMeasurement();
             long stamp = locktable.getStamp();
             endTimeMeasurement(synctime,sn,"getStamp()");
             pr(sn + " Stamp: " + stamp);
     }
            break;

      case opcode_version :
            // Entries of the version array that are null are skipped.
            String[] versionText = locktable.getNativeVersionText();
            for (int i=0; i< versionText.length; i++)
              if (versionText[i] != null)
                 pr(versionText[i]);
            pr();
            break;

      // The level arrives in the repeat slot, so "-times 2" sets both this class and the locktable
      // to 2, for the operations that follow only.
      case opcode_times : // configure java class time statistics (0=off, 1=min,2=all)
            locktable.setTimeStatistics(operation_repeat[operation_nr]);
            class_time_statistics = operation_repeat[operation_nr];
            break;

      // Example: "-timesfifo 500" resizes the history to 500 entries; the keyword alone uses the
      // table default of 2000.
      case opcode_timesfifo :
            // length of the time history fifo
            locktable.setTimeHistory(operation_repeat[operation_nr]);
            break;

      // The keyword alone uses the table default of 0, so "-sync" by itself sets the synchron
      // argument to 0 for later lock operations.
      case opcode_sync :
            synchronEnquOp = operation_repeat[operation_nr];
            break;

      case opcode_config :
  for (int i=0; i<operation_repeat[operation_nr]; i++) {

             long synctime = startTimeMeasurement();
             // The result is printed with its length both before and after the list.
             String[] config = locktable.getConfig(0, "");
             endTimeMeasurement(synctime,sn,"getConfig()");

            if (config == null) {
                pr("no config data found");
            } else {
                pr("List Length = "+config.length);
                for (int e=0; e < config.length; e++) {
                   pr(config[e]);
                   config[e] = null;
                }
                pr("List Length = "+config.length);
                config = null;
            }
            pr();
    }
            break;

     // proxy server class for java-enqclient, uses jni-enqsrv
      case opcode_proxy :
          // The repeat slot holds the port and the argument slot the thread count, so "-proxy 3215
          // 2" gives port 3215 and 2 threads. The constructed object is not kept here.
          int port_nr = operation_repeat[operation_nr];
          int EnquProxyThreads = operation_arg[operation_nr];

          pr("instantiate EnquProxyOp Port " +port_nr+ " Threads " +EnquProxyThreads);
          new EnquProxyOp(0,locktable,port_nr,EnquProxyThreads);
          break;

     // run the lock operations of a command file
      case opcode_cmdfile :

          // The trace level is read once per cmd_file operation, so the per-line trace output
          // follows the level that was in force when the operation started.
          int trace_level = trace_level();
          int cnt0 = operation_arg[operation_nr];

      // The file is reopened and read from the start on every repetition. Repetition k puts cnt0+k
      // into '#' in user, userVB and uname, so "-cmd_file enqu.cmd 3 10" uses 10, 11 and 12.
      for (int k=0; k < operation_repeat[operation_nr]; k++) {

         // Without a file name every repetition is skipped.
         if (operation_cmdfile[operation_nr] != null) {

           if (trace_level > 0) {
             TRC1 ("open cmdfile: "+ operation_cmdfile[operation_nr]);
           }

           File cmd_file = new File(operation_cmdfile[operation_nr]);

           // open cmd file; it is closed however the pass ends
           try (BufferedReader in = new BufferedReader(new FileReader(cmd_file))) {
             String line;
             line = in.readLine();
             EnquLocktableGranule[] granule = null;
             int line_nr = 1;

             while (line != null) {

               if (trace_level > 0) {
                  TRC1 ("Line[" + line_nr + "]: " + line);
               }
               // strip comments. ';' starts a comment up to the eol
               int p = line.indexOf(';');
               if (p >=0)
                  line = line.substring(0, p);

               // skip empty lines and lines starting with '#'
               if (line.length() > 0) {
               if (line.charAt(0) != '#') {
                 parser_setText(line);

                 // Words are read in column order, and missing trailing words take the defaults
                 // given here. Example: "3 1 u1 u2 3" gives client "000", uname "Uname" and an
                 // empty granule name, so no granules are sent.
                 char   ltop       = nextChar(' ');
                 int    synchron   = nextInt(1);
                 String user       = nextWord("User");
                 String userVB     = nextWord("UserVB");
                 char   userType   = nextChar('2');
                 String lockClient = nextWord("000");
                 String lockUname  = nextWord("Uname");
                 String tcode      = nextWord("Tcode");
                 String pgm        = nextWord("Object");

                 String graName    = nextWord("");
                 char   lockmode   = nextChar('E');  // Mode
                 String graArg     = nextWord("Gra_Arg");

                           int repeat_lockops = nextInt( 1);
                           int repeat_cnt_0   = nextInt( 0);

                 // Only user, userVB and uname get the repetition counter. substInt keeps just as
                 // many rightmost digits as the '#' span is wide, so "u#" with 12 gives "u2" and
                 // "u##" with 12 gives "u12".
                 String user_s      = substInt(user      ,'#',cnt0+k);
                 String userVB_s    = substInt(userVB    ,'#',cnt0+k);
                 String lockUname_s = substInt(lockUname ,'#',cnt0+k);
              if (trace_level > 0) {
                 TRC1 (" Op:"    + ltop +
                       " Syn:"     +synchron +
                       " U1:"     +user +
                       " U2:"     +userVB +
                       " UsTp:"   +userType +
                       " Cli:   " +lockClient +
                       " Uname:"  +lockUname +
                       " Tcode:"  +tcode +
                       " Obj:"    +pgm +
                       " Name:"   +graName +
                       " Mode:"   +lockmode +
                       " Arg:"    +graArg +
                       " Rep:"    +repeat_lockops +
                       " Start:"  +repeat_cnt_0);
               } // trace
                  // The granule array is reused across lines of the same repeat count and rebuilt
                  // otherwise, and the loop below fills every slot. An empty granule name sends
                  // null and no granules.
                  if ((graName != null) && (graName.length() != 0))  {
                     if ((granule == null) || (granule.length != repeat_lockops)) {
                         granule = new EnquLocktableGranule[repeat_lockops];
                     }
                  } else {
                     repeat_lockops = 0;
                     granule = null;
                  }

                  for (int i=0; i<repeat_lockops; i++) {
                    // All granules of a line go into one lockOp call, numbered from the start
                    // count. Example: "T#" with repeat 3 and start 0 gives T0, T1 and T2.
                    String gname = substInt(graName,'#',repeat_cnt_0+i);
                    String garg  = substInt(graArg ,'#',repeat_cnt_0+i);

                    if (trace_level > 0) {
                        TRC1 ("Gra["+i+"] = "+gname+" "+lockmode+" "+garg);
                    }

                    granule[i] = new EnquLocktableGranule(gname, lockmode, garg);
                  }

            // 'Q' reads the whole table with empty selectors and ignores the other words on the
            // line.
            if (ltop == 'Q')  {
                // read lock table
                long synctime = startTimeMeasurement();

                EnquLocktableEntry[] record =
                  locktable.getList("", "", "", "");

                endTimeMeasurement(synctime,sn,"getList()");

                if (record == null) {
                    pr("no locks found");
                } else {
                    for (int e=0; e < record.length; e++) {
                       pr(truncBlanks(record[e]));
                       record[e] = null;
                    }
                    TRC1("List Length = "+record.length);
                    record = null;
                }
                pr();

            } else {  //lockop

            int ret=0;
            // Exceptions are caught per line, so one failing lock operation does not stop the rest
            // of the file.
            try {

                long synctime = startTimeMeasurement();

                ret =
                locktable.lockOp(ltop,
                                 0,
                                 synchron,
                                 user_s,
                                 userVB_s,
                                 userType,     // user type
                                 lockClient,   // client
                                 lockUname_s,
                                 tcode,
                                 pgm,
                                 granule) ;

                endTimeMeasurement(synctime,sn,"getList()");

                pr(" lockOp rc = " +ret);
            } catch (Exception e) {
                pr("Exception : "+e.getMessage());
            }

            } // lockop or query
            } // parse words
             }  // skip comments
             // The next line is read whether or not the current line was skipped, so line_nr
             // counts every physical line of the file.
             line = in.readLine();
             line_nr++;
            } //while line

           } catch (FileNotFoundException e) {
              pr ("File not found " + cmd_file );
           } catch (Exception e) {
              pr ("caught exception " + e.getMessage() );
              e.printStackTrace();
           }
          }  // file defined ?
      }  //repetitions
            break;

      default :
            break;
   } // select test case
   } // loop over testcases

      // Runs once, after the whole queue has been processed.
      locktable.dumpLastOpHist();

  } catch (Exception e) {
      pr("Exception : "+e.getMessage());
      e.printStackTrace();
   }

  pr ("--- no more commands, exit. ---");
  // System.exit ends the JVM even while other non-daemon threads are still running.
  System.exit(0);
  }  // main


/**
 * Returns the default once the current line has no words left.
 */
private static String nextWord(String dflt) {

    String v = parser_getNextWord();

    if (v != null)
        return v;
    else
        return dflt;
  }


/**
 * Only the first character of the word counts, so "E1" gives 'E'.
 */
private static char nextChar(char dflt) {

    char v = dflt;

    String s = parser_getNextWord();
    if (s != null)
        v = s.charAt(0);
    else
        v = dflt;

    return v;
  }


/**
 * A word that is not an integer falls back to the initial value, just like a missing word: "x"
 * with initial 1 gives 1.
 */
private static int nextInt(int initial) {

    int v = initial;

    String s = parser_getNextWord();
    if (s != null)  {
        try {
          v = Integer.parseInt(s);
        } catch (NumberFormatException      e) {
                v = initial;
        } catch (ArrayIndexOutOfBoundsException e) {
                v = initial;
        } catch (Exception e) {
                v = initial;
        }
    } else {
        v = initial;
    }
    return v;
  }


/**
 * Parser state shared by all the next* helpers; parser_setText resets it for each command-file
 * line.
 */
private static String   parser_source;
private static int      parser_nextStart;
private static int      parser_sourceLen;

private static void parser_setText(String s) {
      parser_source = s;
      parser_nextStart = 0;
      parser_sourceLen = parser_source.length();
  }


/**
 * Returns the next word of the text given to parser_setText. Any character up to and including ' '
 * (tabs too) separates words. The position moves one past the separator, so "1  u1" yields "1" and
 * then "u1". Returns null once only separators remain.
 */
private static String parser_getNextWord() {

    // A word that runs to the end of the text ends at the length. Example: in "1 u1", the second
    // call starts at 2, finds no separator, returns "u1" and sets the next start to 5.
    int begin = parser_sourceLen;
    int end   = parser_sourceLen;

    if (parser_nextStart >= parser_sourceLen) {
        return null;
    }

    // skip blanks
    for (int i=parser_nextStart; i < parser_sourceLen; i++) {
        if (parser_source.charAt(i) > ' ') {
            begin = i;
            break;
        }
    }

    if (begin >= parser_sourceLen) {
        return null;
    }

    // find blank or end of line
    for (int i=begin; i < parser_sourceLen; i++) {
        if (parser_source.charAt(i) <= ' ') {
            end = i;
            break;
        }
    }

    parser_nextStart = end + 1;

    // return substring
    if (begin >= parser_sourceLen) {
        return null;
    } else {
        return parser_source.substring(begin, end);
    }
}


/**
 * Replaces the span from the first to the last placeholder, including any characters in between,
 * with v right-aligned and blank-padded to the span's width, keeping only the rightmost digits if
 * v is wider. Example: "T###" with 7 gives "T  7", and "a#b#" with 3 gives "a  3". A string
 * without the placeholder is returned unchanged.
 */
private static String substInt(String s0, char placeholder, int v) {

   String numString, fillUpString;
   String s = s0;
   int begin = s.indexOf(placeholder);
   int end   = s.lastIndexOf(placeholder)+1;
   int len = end-begin;

   // is there a placeholder substring
   if (begin >= 0) {

       // have value v converted to string
       numString = new Integer(v).toString();

       // fill up to len with blanks
       fillUpString = numString;
       // Blanks are prepended until the text is at least as wide as the span; the substring below
       // then keeps the last len characters.
       while (fillUpString.length() < len) {
           fillUpString = new StringBuffer(
          "                             ").append(fillUpString).toString();
       }

       // fill up to length, right align
       s = new StringBuffer
           (s.substring(0, begin))
           .append(fillUpString.substring(fillUpString.length()-len,fillUpString.length()))
           .append(s.substring(end)).toString();
   }

   return s;
}


/**
 * Compresses runs of blanks that end at ']' in the entry text, trying run lengths 200, 190, down
 * to 10. Example: "abc" followed by 25 blanks and "]" becomes "abc", 5 blanks, "<20' '>]". Shorter
 * runs stay as they are. s.substring needs at least 200 blanks in s.
 */
private static String truncBlanks(EnquLocktableEntry entry) {

      String s = "                                                                                                                                                                                                                                                                                                                                                        ";
      int blanklen = 200;
      String entryId = new String(entry.toString());
      int p;
      blanklen = 200;
      String blankstring =  "]";
      while (blanklen >= 10) {
        blankstring = new StringBuffer(s.substring(0,blanklen)).append("]").toString();
        while ((p=entryId.indexOf(blankstring,0)) >= 0) {
            // The text is cut at p + blanklen, so the ']' is kept after the "<n' '>" marker.
            entryId = new StringBuffer(entryId.substring(0,p)).append("<").append(blanklen).append("' '>").append(entryId.substring(p+blanklen)).toString();
        }
        blanklen = blanklen-10;
      }
      return entryId;
  }


/**
 * Body of one SD worker thread: it takes its own owner id, then runs the same four-transaction
 * turns as the inline SD path.
 */
public void run() {
    int local_OwnerId;

    try { // fetch and increment the owner id exclusively
          // Reading and incrementing inside one synchronized block gives each thread that goes
          // through it a distinct owner id.
          synchronized(EnquSync.o) {
            local_OwnerId = OwnerId;
            OwnerId += 1;
          }  // sync static OwnerId
          // main stays in its polling loop until every thread has finished, so operation_nr still
          // points at this SD operation here.
          int nrOfTurns = operation_repeat[operation_nr];
          for (int step = 0; step < nrOfTurns; step++) {
             SD_OneTransaction(static_locktable, 1, local_OwnerId);
             SD_OneTransaction(static_locktable, 7, local_OwnerId);
             SD_OneTransaction(static_locktable, 12, local_OwnerId);
             SD_OneTransaction(static_locktable, 1, local_OwnerId);
          }
      } catch(Exception e) {
          pr("SD_Runner caught exception "+ e);
          e.printStackTrace();
      }
  }
}
