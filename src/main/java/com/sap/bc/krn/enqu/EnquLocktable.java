package com.sap.bc.krn.enqu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * This class contains EnqLocktable methods & attributes and
 * the interface to the native enqueue lock table library.
 */

 
public class EnquLocktable {
/*=============================================================================
  Version information
  ---------------------------------------------------------------------------*/
   /**<p>Contains the version of the EnquLocktable Java class.
    */
   public static final int EnquLocktableVersion = 5;


/*=============================================================================
  Constant 
  ---------------------------------------------------------------------------*/
   /**
	* <p>Contains the max number of granules that are passed
	* to the native layer per lock operation.
	*/
	private static final int MAX_ARGS_PER_REQUEST = 30;

/*=============================================================================
  Global Variables/Attributes
  ---------------------------------------------------------------------------*/
   private int     MaxGranules                  = 0;
   private int     Reserved1                    = 0;
   private int     Reserved2                    = 0;
   private int     Reserved3                    = 0;
   private int     Reserved4                    = 0;
   private int     Reserved5                    = 0;
   private int     Reserved6                    = 0;
   private int     Reserved7                    = 0;

   private ArrayList TaSP_Type                  = null;
   private ArrayList TaSP_S1                    = null;
   private ArrayList TaSP_S2                    = null;

   private String  Owner1                       = null;
   private String  Owner2                       = null;
   private long    Stamp                        ;



   /**
    * The default owner-id layout is contiguous: timestamp 0..21, thread 22..23, sysnr 24..25,
    * hostname 26..57, for 58 characters in total. sendOwnerIDsStruct replaces all of these values.
    */
   private int OwnerTimestampOfs                = 0;
   private int OwnerTimestampLen                = 22;
   private int OwnerThreadOfs                   = 22;
   private int OwnerThreadLen                   = 2;
   private int OwnerSysnrOfs                    = 24;
   private int OwnerSysnrLen                    = 2;
   private int OwnerHostnameOfs                 = 26;
   private int OwnerHostnameLen                 = 32;



   private EnquLocktableClient locktableClient  = null;

   private ArrayList locklist                   = null;

   private String errmsg                        ;
   private LogHandler logHandler;
   private boolean InitDone                     = false;
   private int trace                            = 0;
   private static int  class_time_statistics    = 0;
   private        int  instance_time_statistics = 0;

   private long LastOpUs;
   private long LastOpT1;
   private boolean LastOpStarted;
   private String LastOpFunct;
   private long LastNativeCallUs;
   private long LastNativeCallT1;
   private long LastNativeUpCallUs;
   private long LastNativeCalleeUs;
   private long LastEnqSrvCallUs;

   private int    LastOpHistMax                 = 1000;
   private int    LastOpHist                    = 0;
   private long[] LastOpTime;
   private String[] LastLastOpFunctHist;
   private long   [] LastOpUsHist;
   private long   [] LastNativeCallUsHist;
   private long   [] LastNativeUpCallUsHist;
   private long   [] LastNativeCalleeUsHist;
   private long   [] LastEnqSrvCallUsHist;

   private static int  class_diag_level         = 0;
   private        int  instance_diag_level      = 0;
   /**
    * The class trace level defaults to 1, so TRCERR logs errors unless both levels are lowered.
    */
   private static int  class_trace              = 1; 
   private        int  instance_trace           = 1;
   private static int  class_trace_classpath    = 0;
   private        int  instance_trace_classpath = 0;

   /**
    * <p>Set instance time statistics level.
    * <p>&gt; 0 : record timing details of each operation
    */
   public void setTimeStatistics(int on) {
      instance_time_statistics = on;
     TRC("setTimeStatistics: " + on);
   }
   public void setTimeHistory(int history) {
     TRC("setTimeHistory: " + history);
     LastOpHistMax     = history;
     LastOpHist        = 0;

     // This replaces all history arrays, so earlier entries are lost and the ring restarts.
     // history must be at least 1, because endLastOp always writes to slot 0 or higher.
     LastOpTime             = new long [LastOpHistMax];
     LastLastOpFunctHist = new String [LastOpHistMax];
     LastOpUsHist           = new long [LastOpHistMax];
     LastNativeCallUsHist   = new long [LastOpHistMax];
     LastNativeUpCallUsHist = new long [LastOpHistMax];
     LastNativeCalleeUsHist = new long [LastOpHistMax];
     LastEnqSrvCallUsHist   = new long [LastOpHistMax];
   }

   private int time_statistics() {
      return (class_time_statistics > instance_time_statistics) ? 
         class_time_statistics : instance_time_statistics;
   }

   // set up a history of some immediate operation details

   private void startLastOp(String func) {
      // Recording is armed only while the higher of the class and instance statistics levels is
      // above 0. Without it, endLastOp and the native-call hooks do nothing, because LastOpStarted
      // stays false.
      if (time_statistics() > 0) {
         LastOpUs           = 0;
         LastNativeCallUs   = 0;
         LastNativeCalleeUs = 0;
         LastNativeUpCallUs = 0;
         LastEnqSrvCallUs   = 0;
         LastOpT1           = getStampUs();
         LastOpStarted      = true;
         LastOpFunct        = func;
      }
   }

   private void endLastOp() {
     if (LastOpStarted) {
       LastOpUs = getDeltaUs(LastOpT1);
       // If setTimeHistory was never called, the arrays are allocated here on first use with the
       // current LastOpHistMax, which defaults to 1000.
       if (LastLastOpFunctHist == null) {
         //use whatever is in LastOpHistMax
         setTimeHistory(LastOpHistMax);
       }

       //fill RingBuffer
       LastOpHist++;
       // LastOpHist is incremented before the write, so it always points at the newest entry and
       // wraps to 0 after LastOpHistMax - 1. Right after setTimeHistory the first entry lands in
       // slot 1, not slot 0.
       if (LastOpHist >= LastOpHistMax) {
          LastOpHist = 0;
       }
       LastLastOpFunctHist     [LastOpHist] = LastOpFunct;
       LastOpTime             [LastOpHist] = System.currentTimeMillis();
       LastOpUsHist           [LastOpHist] = LastOpUs;
       LastNativeCallUsHist   [LastOpHist] = LastNativeCallUs;
       LastNativeUpCallUsHist [LastOpHist] = LastNativeUpCallUs;
       LastNativeCalleeUsHist [LastOpHist] = LastNativeCalleeUs;
       LastEnqSrvCallUsHist   [LastOpHist] = LastEnqSrvCallUs;

       LastOpStarted = false;

       if (trace_level() > 1 ) { 
         if (trace_level() > 1) {
           TRC(LastOpFunct
               + "/LastOpUs: "         + LastOpUs
               + " JNI: "            + LastNativeCallUs
               + " Native: "         + LastNativeCalleeUs
               + " Enq: "            + LastEnqSrvCallUs
               + " Up: "             + LastNativeUpCallUs);
         }
       }
     }
   }

   // set up a history of some immediate native call details

   private void startLastNativeCall() {
      if (LastOpStarted) {
         LastNativeCallT1 = getStampUs();
      }
   }

   private void endLastNativeCall() {
      if (LastOpStarted) {
         // The times are added, not assigned, so several native calls inside one operation are
         // summed. startLastOp resets them to 0.
         LastNativeCallUs   += getDeltaUs(LastNativeCallT1); 
         LastNativeCalleeUs += getLastNativeUs();
         LastNativeUpCallUs += getLastUpCallUs();
         LastEnqSrvCallUs   += getLastEnqUs();
      }
   }

   /**
     * <p>Set instance trace level.
     * <p>T &gt;= 1 : errors
     * <p>T &gt;= 2 : trace
     * <p>T &gt;= 3 : detailed trace
     */
   public void setTrace(int trace) {
      instance_trace = trace;
   }
   public void setCTrace(int trace) {
	  jEnquLocktableSetTrace(trace);
   }

   /**
    * <p>Set instance diag level
    * <p>D &lt;= 1 : Call native methods
    * <p>D &gt;= 2 : do not call native methods 
    */
   public void setDiagLevel(int diag_level) {
      instance_diag_level = diag_level;
   }

   /**
    * <p>Set instance trace classpath: 1 precedes trace output with the class name
    */
   public void setTraceClasspath(int trace_classpath) {
      instance_trace_classpath = trace_classpath;
   }

   private int diag_level() {
    return (class_diag_level > instance_diag_level) ? 
            class_diag_level : instance_diag_level;
   }

   private  int  trace_level() {
     return  Math.max(instance_trace, class_trace);
   }

   private void internal_TRC(String text) {
     
     // Text below level 2 is dropped here, so output passed through TRC1 also appears only at
     // level 2 or above.
     if (Math.max(instance_trace, class_trace) >= 2) {
       if (Math.max(instance_trace_classpath, class_trace_classpath) == 0) {
          logHandler.logTrace(Math.max(instance_trace, class_trace) , text);
       } 
       else {
          logHandler.logTrace(Math.max(instance_trace, class_trace) , getClass().getName() + "." + text);
       }
     }
   }

   private void TRC(String text) {
     if (Math.max(instance_trace, class_trace) >= 2) {
       internal_TRC(text);
     }
   }
   private void TRC1(String text) {
      if (Math.max(instance_trace, class_trace) >= 1) {
         internal_TRC(text);
      }
    }

   private void TRC3(String text) {
     if (Math.max(instance_trace, class_trace) >= 3) {
       internal_TRC(text);
     }
   }

   private void TRCERR(String text) {
     if (Math.max(instance_trace, class_trace) >= 1) {
       logHandler.logError("ERROR: " + text);
     }
   }
   
   private String leftF(String src, int len) {
     // Padding is taken from this 39-blank string, so len may exceed src.length() by at most 39.
     // For example, leftF("ab", 5) gives "ab   " and leftF("abcdef", 3) gives "abc".
     String blanks = "                                       ";
     StringBuffer res = new StringBuffer(src);

     if (len > src.length()) {
       res.append(blanks.substring(0, len - src.length()));
     }
     else {
       if (len < src.length()) {
         res.setLength(len);
       }
     }
     return res.toString();
   }

   private String rightF(int src, int len) {
     return rightF((long)src, len);
   }

   private String rightF(long src, int len) {
     // Numbers are right-aligned with up to 39 leading blanks and never cut. rightF(42, 5) gives "
     // 42", and a number longer than len is returned whole.
     String blanks = "                                       ";
     String str = String.valueOf(src);
     StringBuffer res = new StringBuffer(str.length());

     if (len > str.length()) {
       res.insert(0,blanks.substring(0, len - str.length()));
     }
     res.append(str);
     return res.toString();
   }

/*=============================================================================
  Constructor
  ---------------------------------------------------------------------------*/
  public EnquLocktable() throws IllegalStateException, IOException
  {
    this(new DefaultLogHandlerImpl() );
  }
   /**
    * <p>Initializes the attributes of the EnquLocktable class.
    * <br>(at instantiation time)
    */
   public EnquLocktable(LogHandler logHandler) throws IllegalStateException, IOException

   {
     // Every trace and error call goes through logHandler, so it must not be null.
     this.logHandler = logHandler;
   }


/*=============================================================================
  Native Interface
  ---------------------------------------------------------------------------*/
   /**
    * <p>Initializes the native layer with the given profile file.
    * @param pf profile file
    */
   public void initialize(String pf) {
     TRC("initialize" + "(" + pf + ")");
     String[] arg = new String[1];
     arg[0] =  "pf=" + pf;
     initialize_args(arg);
   }

   /**
    * <p>
    * Initialize native layer. Has to be called once before the use of this class;
    * further calls are rejected.
    * 
    * @param arglist  an array of arguments passed to the native layer
    */
   public void initialize_args(String[] arglist) {
      String ME = "initialize_args";
      TRC(ME + ": entering with ");
      for (int i = 0; i < arglist.length; i++) {
        TRC(arglist[i]);
      }
      int rc = 0;

      // The check of InitDone and the library load happen together under EnquSync.o, so only one
      // thread can initialize. Any later call returns after logging an error.
      synchronized (EnquSync.o) {

         if (InitDone) {
            TRCERR(ME + ": multiple initialization rejected");
            return;
         }

         if (class_diag_level < 2) {
            try {

               // Only class_diag_level is checked here, not the instance level. A load failure
               // raises UnsatisfiedLinkError, which is an Error and not an Exception, so the catch
               // below does not handle it and InitDone stays false.
               System.loadLibrary("jenqulib");
   
               // On a version mismatch checkNativeLayer throws EnquException. The catch below logs
               // it and stops the initialization.
               if (checkNativeLayer() != 0) {
                  TRCERR(ME + " incompatible native library");
               }
            } catch (Exception e) {
               TRCERR(ME + ": " + "loading jenqulib failed()" + " " + e.getMessage());
               throw new IllegalStateException(e.getMessage());
            }
         }
         // pass the arguments into the native layer
         jEnquLocktableSapargv(arglist);

         // getProperties synchronizes on EnquSync.o again. Java monitors are reentrant, so this
         // nested lock by the same thread does not block.
         try {
           getProperties();
         } catch (EnquException e) {
           TRCERR(ME + ": exeption " + "EnquException" + " raised by getProperties()");
         }
         // InitDone is set even when getProperties failed, so initialization is never retried.
         InitDone = true;
      }
   }

   /**
    * <p>
    * Set a client for the lock table server. If set, each
    * request is redirected to this client instead of the native layer.
    * 
    * @param host            ENQUEUE Host Name
    * @param instance        ENQUEUE Instance No
    * @param profile_path    ENQUEUE Instance Profile
    * @param timeout         timeout
    */
   public void setClientServer(String host,
                                 String instance,
                                 String profile_path,
                                 int    timeout) throws EnquException
   {
      // If the client cannot be created, the exception is printed and passed to the caller. The
      // new client's trace level is always set to 1.
      try {
        locktableClient = new EnquLocktableClient(logHandler,
                                     host,
                                     instance,
                                     profile_path,
                                     timeout,
                                     null);
        locktableClient.setTrace(1);
      } catch (EnquException e) {
        e.printStackTrace();
        throw e;
      }
   }

   /**
    * <p>
    * Return the current locktable. The list may contain
    * zero or many entries depending on the search parameters.
    * @param owner1    owner 1 mask
    * @param owner2    owner 2 mask
    * @param objmask   object name mask
    * @param clientmask client number mask
    * @return the current enqueue locktable, or null if empty
    */
   public EnquLocktableEntry[] getList(String owner1, String owner2,
                                       String objmask, String clientmask)
   throws EnquException {
     String ME = "getList";

     // With a client set, getList and lockOp go to the client without EnquSync.o or any native
     // call. getOwnerIDs, getStamp, getProperties and getConfig still always call the native
     // layer.
     if (locktableClient == null) {
        return getListJni(owner1, owner2, objmask, clientmask);
     }
     else {
        startLastOp("getList");
        EnquLocktableEntry[] result=locktableClient.getList(owner1, owner2, objmask, clientmask);
        endLastOp();
        return result;
     }
   }
   /**
    * <p>
    * Return the current locktable from the native layer. The list may contain
    * zero or many entries depending on the search parameters.
    * @param i_owner1    owner 1 mask
    * @param i_owner2    owner 2 mask
    * @param i_objmask   object name mask
    * @param i_clientmask client number mask
    */
   private EnquLocktableEntry[] getListJni(String i_owner1, String i_owner2,
                                    String i_objmask, String i_clientmask)
   throws EnquException {
     String ME = "getList";
     int rc = 0;

     int t = trace_level();

     // The native call passes entries back through add() into this.locklist. Holding EnquSync.o
     // from the clear through the toArray keeps another thread's list call from mixing its entries
     // into this result.
     synchronized (EnquSync.o) {
       if (t > 1) TRC(ME + ": " + "synchronized");

       startLastOp(ME);

       if (this.locklist == null) {
       	  this.locklist = new ArrayList();
       }
       // The list is emptied first, so entries left over from an earlier callback do not appear in
       // this result.
       this.locklist.clear();

       if (diag_level() < 2) {
         if (t > 1) { 
           TRC(ME +
               ": call native " + "jEnquLocktableList( "
               + i_owner1 + " " + i_owner2 + " " + i_objmask + " " + i_clientmask);
         }
         startLastNativeCall();
         rc = jEnquLocktableList(i_owner1, i_owner2, i_objmask, i_clientmask);
         endLastNativeCall();

         if (t > 1) { 
           TRC(ME + ": " + "native " + "jEnquLocktableList" + " done");
         }
       }
       else {  //just for tests 
         // At diag level 2 or above the native layer is not called. Two identical fixed entries
         // are returned instead, and rc stays 0.
         add("lock1_T100", "E", "000 lock1 Arg 0", "lock1_owner1", "lock1_owner2", 
             "lock1_object", "000", "lock1_uname", "lock1_tcode", 1 , 1, "B");
         add("lock1_T100", "E", "000 lock1 Arg 0", "lock1_owner1", "lock1_owner2", 
             "lock1_object", "000", "lock1_uname", "lock1_tcode", 1 , 1, "B");
       }

       if (rc != 0) {
         if (t > 1) TRC(ME + ": " + "throw " + "EnquException" + " " + rc);
         throw new EnquException("Enqueue Exception", rc);
       }

       // An empty result is returned as null, not as an empty array, so callers must check for
       // null.
       if ((this.locklist == null) ||
           (this.locklist.size() == 0)) {
         if (t > 1) TRC(ME+ ": " + "native " + "jEnquLocktableList" +
                                                " returned empty result");

         endLastOp();
         return null;
       }

       int count = this.locklist.size();

       EnquLocktableEntry[] temp = new EnquLocktableEntry[count];

       if (t > 1) TRC("getList: locklist.size = " + count);
       this.locklist.toArray(temp);
	   // The list is cleared after copying, so it holds no entries between calls.
	   this.locklist.clear();

       endLastOp();
       return temp;
     }
   }

   /**
    * <p>Add one lock table entry to the lock list (called from the native layer).
    */
   private void add(String name, String mode, String arg, String owner1,
                    String owner2, String obj, String client, String uname, String tcode,
                    int usecount1,
                    int usecount2, String backuptype) {
      String ME = "add";
      int t = trace_level();

      // At trace level 3 every String argument must be non-null, because its length() is traced.
      if (t > 2) {
         TRC3("name       (" + name.length() + ") = " + "[" + name + "]");
         TRC3("owner1     (" + owner1.length() + ") = " + "[" + owner1 + "]");
         TRC3("owner2     (" + owner2.length() + ") = " + "[" + owner2 + "]");
         TRC3("obj        (" + obj.length() + ") = " + "[" + obj + "]");
         TRC3("client     (" + client.length() + ") = " + "[" + client + "]");
         TRC3("uname      (" + uname.length() + ") = " + "[" + uname + "]");
         TRC3("tcode      (" + tcode.length() + ") = " + "[" + tcode + "]");
         TRC3("usecount1  = " + usecount1);
         TRC3("usecount2  = " + usecount2);
         TRC3("backuptype (" + backuptype.length() + ") = " + "[" + backuptype + "]");
      }

      if (locklist == null) {
          locklist = new ArrayList();
      }

      EnquLocktableEntry entry = new EnquLocktableEntry(name, mode, arg,  
      owner1, 
      owner2, 
      obj, 
      client, 
      uname, 
      tcode,
      usecount1,
      usecount2, 
      backuptype  
      );
			

      // This method runs as a native callback during jEnquLocktableList, while getListJni holds
      // EnquSync.o.
      locklist.add(entry);

      if (t > 1) TRC(ME + ": " + entry);

   }


   /**
    * <p>
    * Enqueue op over all granule entries in the list.
    * 
    * @param op         Lock operation
    * @param grplocmode group lock mode
    * @param usecount   use count
    * @param owner1     owner 1
    * @param owner2     owner 2
    * @param backuptype backup type
    * @param obj        Enqueue object name
    * @param clientnr   Client number
    * @param username   Username
    * @param transactnr Transaction
    * @param arg        lock granules
    * @return zero for success or Exception
    */
   public int lockOp(char op, int grplocmode,
                     int usecount, String owner1, String owner2, char backuptype,
                     String obj, String clientnr, String username, String transactnr,
                     EnquLocktableGranule[] arg)  throws EnquException {
      String ME="lockOp";

      // Only the client path records an operation here. On the native path lockOpC records each
      // chunk as a separate history entry.
      if (locktableClient == null) {
         return lockOpJni(op, grplocmode,
                          usecount, owner1, owner2, backuptype,
                          obj, clientnr, username, transactnr,
                          arg);
      }
      else {

         startLastOp(ME + "(" + op + ")");
         int rc =  locktableClient.lockOp(op, grplocmode,
                                   usecount, owner1, owner2, backuptype,
                                   obj, clientnr, username, transactnr,
                                   arg);
         endLastOp();
         return rc;
      }
   }

   /**
    * <p>Enqueue op over all arguments in the current entry.
    * <br>The number of arguments per native call is restricted to MAX_ARGS_PER_REQUEST.
    * <br>If there are more, the native calls are performed iteratively. If an
    * <br>error occurs, the already locked arguments are unlocked.
    * 
    * @param arg array of lock arguments
    * @return zero for success or Exception
    * @see #lockOpC
    */
   private int lockOpJni(char op, int grplocmode, 
                     int usecount, String owner1, String owner2, char backuptype,
                     String obj, String clientnr, String username, String transactnr,
                     EnquLocktableGranule[] arg) throws EnquException
   {
      String ME = "lockOpJni";


      int t = trace_level();
      int rc = 0;

      if (t > 1) TRC(ME + ": " + "entering");

      // A null arg, or one with at most MAX_ARGS_PER_REQUEST entries, goes to the native layer
      // unchanged in a single call, with no rollback handling.
      if (arg != null && arg.length > MAX_ARGS_PER_REQUEST) {
         // process in chunks of at most MAX_ARGS_PER_REQUEST granules
         int todoArgs  = arg.length;
         int nextArg   = 0;
         int doneArgs  = 0;
         int thisArgs  = 0;
         int dummyArgs = 0;

         EnquLocktableGranule[] arg2 = new EnquLocktableGranule[MAX_ARGS_PER_REQUEST];
         EnquLocktableGranule[] arg1 = arg;
         EnquLocktableGranule[] doneList = new EnquLocktableGranule[arg.length];

         // Granules are sent in chunks of at most MAX_ARGS_PER_REQUEST, one lockOpC call per
         // chunk. For 65 granules the chunks are 30, 30 and 5 at offsets 0, 30 and 60. Each chunk
         // takes EnquSync.o separately, so another thread's operation can run between two chunks
         // of the same request.
         do {
           
            thisArgs = Math.min(MAX_ARGS_PER_REQUEST, todoArgs);
            // The native call receives the whole arg2 array, so a short last chunk needs an array
            // of exactly thisArgs entries. With 65 granules the third pass reallocates arg2 to
            // length 5, so no stale granules from the previous chunk are sent again.
            if (thisArgs < arg2.length) 
               arg2 =  new EnquLocktableGranule[thisArgs];
            System.arraycopy(arg1, nextArg, arg2, 0, thisArgs);

            if (t > 1) TRC(ME + ": " + "send chunk" 
                           + " ToDoArgs=" + todoArgs 
                           + " NextArg=" + nextArg
                           + " ThisArgs=" + thisArgs
                           + " Total=" + (nextArg + thisArgs) 
                           );
   
            try {
  
              rc = lockOpC(op, grplocmode,
                      usecount, owner1, owner2, backuptype,
                      obj, clientnr, username, transactnr,
                      arg2);

              if (t > 1) TRC(ME + ": " + "send chunk" + " rc=" + rc);

              if (rc == 0) {
                // Only enqueued chunks are recorded for rollback. For any other op doneArgs
                // stays 0, and a failure in a later chunk rethrows without undoing anything.
                if (op == EnquLocktableClient.EnqOpCode_ENQUEUE) {
                  // keep details for rollback
                  doneArgs += thisArgs;
                  // Chunks succeed in order from offset 0, so doneList[0..doneArgs) is always
                  // filled without gaps. The rollback loop reads only that range. With 65 granules
                  // and a failure in the third chunk, doneArgs is 60 and doneList[0..59] is
                  // re-sent.
                  System.arraycopy(arg1, nextArg, doneList, nextArg, thisArgs);
  
                  if (t > 1) TRC(ME + ": " + "save for rollback"
                                  + " NextArg=" + nextArg
                                  + " ThisArgs=" + thisArgs
                                  + " Done=" + doneArgs 
                                  );
                }
              }
              else {
                if (t > 1) TRC(ME + ": " + "throw " + "EnquException" + " " + rc);
                // This exception is thrown inside the try, so the catch below handles it the same
                // way as an exception thrown by lockOpC.
                throw new EnquException("Enqueue Exception", rc);
              }
              todoArgs -= thisArgs;
              nextArg  += thisArgs;
            }

            catch (EnquException e) {
              if (t > 1) TRC(ME + ": " + "caught exception" 
                 + e.getMessage());

               // rollback
               todoArgs  = doneArgs;
               nextArg   = 0;
               dummyArgs = 0;

               if (t > 1) TRC3(ME + ": " + "rollback " 
              		 + " DoneArgs="  + doneArgs
              		 + " ToDoArgs="  + todoArgs
               );

               arg2 = null;

               if (todoArgs > 0)
                  arg2 = new EnquLocktableGranule[Math.min(MAX_ARGS_PER_REQUEST, todoArgs)];

               // Rollback dequeues the recorded granules, again in chunks of at most
               // MAX_ARGS_PER_REQUEST starting from offset 0. For doneArgs = 60 that is two calls
               // of 30. The do-loop ends because the exception is rethrown after this loop.
               while (todoArgs > 0) {
                 
                  thisArgs = Math.min(MAX_ARGS_PER_REQUEST, todoArgs);
                  if (thisArgs < arg2.length) 
                     arg2 =  new EnquLocktableGranule[thisArgs];
                  System.arraycopy(doneList, nextArg, arg2, 0, thisArgs);
      
                  if (t > 1) TRC(ME + ": " + "send for rollback" 
                                 + " NextArg=" + nextArg
                                 + " ThisArgs=" + thisArgs
                                 + " Done=" + (nextArg + thisArgs) 
                                 );
            
                  // A failing rollback chunk is only traced, and the loop goes on with the next
                  // chunk. The caller always receives the original exception e, never one from the
                  // rollback.
                  try {  
                     lockOpC(EnquLocktableClient.EnqOpCode_DEQUEUE, grplocmode,
                                                            usecount, owner1, owner2, backuptype,
                                                            obj, clientnr, username, transactnr,
                                                            arg2);
                  } catch (EnquException ue) {
                     // ignore exception as we cannot clean up inconsistent state
                     if (t > 1) {
                        TRC(ME + ": " + "ignore EnquException "
                                    + ue.getMessage());
                        ue.printStackTrace();
                     }
                  }

                  todoArgs -= thisArgs;
                  nextArg  += thisArgs;
                  
               }

               // report the failure after the rollback
               throw e;
              }
         }

         while (todoArgs > 0);
      }
      else {
         // nothing special, just pass on
         rc = lockOpC(op, grplocmode,
                 usecount, owner1, owner2, backuptype,
                 obj, clientnr, username, transactnr,
                 arg);
      }

      if (t > 1) TRC(ME + ": " + "return " + rc);

      if (rc != 0) {
         if (t > 1) TRC(ME + ": " + "throw " + "EnquException" + " " + rc);
         throw new EnquException("Enqueue Exception", rc);
      }

      return rc;
   }

   /**
    * <p>Enqueue op over the given arguments in one native call.
    * 
    * @param arg array of lock arguments
    * @return zero for success or Exception
    */
   public int lockOpC(char op, int grplocmode, 
                     int usecount, String owner1, String owner2, char backuptype,
                     String obj, String clientnr, String username, String transactnr,
                     EnquLocktableGranule[] arg) throws EnquException
   {
     String ME = "lockOpC";

     int rc = 0;
     int t = trace_level();

     if (t > 1) TRC(ME + ": " + "entering");

     // The native result is read and the history is updated under the same lock that all other
     // native calls in this class use.
     synchronized (EnquSync.o) {

       if (t > 1) TRC(ME + ": " + "synchronized");
       startLastOp(ME + "(" + op + ")");

       if (t > 1) { 
         TRC(ME + ": " + "call native " + "jEnquLocktableOp");
       }
       startLastNativeCall();
       rc = jEnquLocktableOp(op, grplocmode,
                               usecount, owner1, owner2,  backuptype,
                               obj, clientnr, username, transactnr,
                               arg); 
       endLastNativeCall();
  
       if (t > 1) TRC(ME + ": " + "native " + "jEnquLocktableOp" + " done, rc = " + rc);

       endLastOp();
      }

      if (t > 1) TRC(ME + ": " + "return " + rc);

      if (rc != 0) {
         if (t > 1) TRC(ME + ": " + "throw " + "EnquException" + " " + rc);
         throw new EnquException("Enqueue Exception", rc);
      }

      return rc;
   }




   /**
    * <p>Buffer the layout of the owner id (called from the native layer).
    */
   private void sendOwnerIDsStruct(int ownerTimestampOfs, 
                                      int ownerTimestampLen, 
                                      int ownerThreadOfs, 
                                      int ownerThreadLen, 
                                      int ownerSysnrOfs, 
                                      int ownerSysnrLen, 
                                      int ownerHostnameOfs, 
                                      int ownerHostnameLen)
   {
      String ME = "getOwnerIDsStruct";

      int t = trace_level();

      if (t > 2)
      {
         TRC3("OwnerTimestampOfs = " + ownerTimestampOfs);
         TRC3("OwnerTimestampLen = " + ownerTimestampLen);
         TRC3("OwnerThreadOfs    = " + ownerThreadOfs);
         TRC3("OwnerThreadLen    = " + ownerThreadLen);
         TRC3("OwnerSysnrOfs     = " + ownerSysnrOfs);
         TRC3("OwnerSysnrLen     = " + ownerSysnrLen);
         TRC3("OwnerHostnameOfs  = " + ownerHostnameOfs);
         TRC3("OwnerHostnameLen  = " + ownerHostnameLen);
      }

      // This method runs as a native callback. Every field is overwritten, with no check that the
      // offsets and lengths fit together.
      OwnerTimestampOfs    = ownerTimestampOfs;
      OwnerTimestampLen    = ownerTimestampLen;
      OwnerThreadOfs       = ownerThreadOfs;
      OwnerThreadLen       = ownerThreadLen;
      OwnerSysnrOfs        = ownerSysnrOfs;
      OwnerSysnrLen        = ownerSysnrLen;
      OwnerHostnameOfs     = ownerHostnameOfs;
      OwnerHostnameLen     = ownerHostnameLen;
   }

   /**
    * <p>Return the layout of the owner id (offsets and lengths).
    * <br>0: OwnerTimestampOfs
    * <br>1: OwnerTimestampLen
    * <br>2: OwnerThreadOfs
    * <br>3: OwnerThreadLen
    * <br>4: OwnerSysnrOfs
    * <br>5: OwnerSysnrLen
    * <br>6: OwnerHostnameOfs
    * <br>7: OwnerHostnameLen
    */
  public int[] getOwnerIDsStructure() throws EnquException
   {
      String ME  = "ownerIDsStructure";


      TRC(ME + ": " + "entering");

      // The returned owner pair is discarded. If that call fails, its EnquException propagates and
      // no layout is returned. Otherwise the array holds whatever sendOwnerIDsStruct last stored,
      // or the field defaults.
      getOwnerIDs(0);

      int[] intParams = new int[8];
      intParams[0] = OwnerTimestampOfs;
      intParams[1] = OwnerTimestampLen;
      intParams[2] = OwnerThreadOfs;
      intParams[3] = OwnerThreadLen;
      intParams[4] = OwnerSysnrOfs;
      intParams[5] = OwnerSysnrLen;
      intParams[6] = OwnerHostnameOfs;
      intParams[7] = OwnerHostnameLen;

      return intParams;
   }

   
  
   /**
    * <p>Buffer the owner id pair (called from the native layer).
    */
   private void sendOwnerIDs(String owner1, String owner2)
   {
      String ME = "sendOwnerIDs";

      TRC3("owner1     (" + owner1.length() + ") = [" + owner1 + "]");
      TRC3("owner2     (" + owner2.length() + ") = [" + owner2 + "]");

      Owner1 = owner1;
      Owner2 = owner2;
   }


   /**
    * <p>Return the owner id pair for the given index.
    * @param indx index passed to the native layer
    * @return owner1 and owner2
    */
   public String[] getOwnerIDs(int indx) throws EnquException 
   {
      String ME = "ownerIDs";

      int t = trace_level();

      if (t > 1) 
        TRC(ME + ": " + "entering");


      int rc;
      String[] tmpList = null;

      // jEnquLocktableGetOwnerId stores its result through sendOwnerIDs into Owner1 and Owner2.
      // Reading those fields inside the same synchronized block keeps another thread's call from
      // replacing them first.
      synchronized (EnquSync.o) {
         if (t > 1) TRC(ME + ": " + "synchronized");

         startLastOp(ME);

         if (t > 1) { 
         	 TRC(ME + ": " + "call native " 
         	                + "jEnquLocktableGetOwnerId");
         }
         startLastNativeCall();
         rc = jEnquLocktableGetOwnerId(indx);
         endLastNativeCall();

         if (t > 1) TRC(ME + ": " + "native " + "jEnquLocktableGetOwnerId" + " done, rc = " + rc);

         // The owner strings are copied only when rc is 0; on a nonzero rc an exception is thrown
         // below, and Owner1 and Owner2, possibly never set, keep whatever the last callback stored.
         tmpList = new String[2];
         if (rc == 0) {
           tmpList[0] = new String(Owner1);
           tmpList[1] = new String(Owner2);
         }

         endLastOp();
      }

      if (t > 1) TRC(ME + ": " + "return " + tmpList[0] + " " + tmpList[1]);

      if (rc != 0) {
         if (t > 1) TRC(ME + ": " + "throw " + "EnquException" + " " + rc);
         throw new EnquException("Enqueue Exception", rc);
      }

      return tmpList;
   }

   

   /**
    * <p>Buffer the long stamp (called from the native layer).
    */
   private void sendStamp(int hi, int mid, int lo)
   {
      String ME = "sendStamp";

      int t = trace_level();

      long stamp = 0;
      long PowOfTen9 = 1000000000;

      // The stamp is assembled as (hi * 10^9 + mid) * 10^9 + lo, so mid and lo each supply nine
      // decimal digits and must stay below 10^9 to keep the parts apart. For example, hi=1, mid=2,
      // lo=3 gives 1000000002000000003. A long holds at most 9223372036854775807, so hi of 10 or
      // more overflows without any error.
      stamp = hi;
      stamp *= PowOfTen9;
      stamp += mid;
      stamp *= PowOfTen9;
      stamp += lo;

      if (t > 1)
      {
         TRC3(ME + ": stamp = " 
              + hi + ":" + mid + ":" + lo + "  -> " + stamp);
      }

      Stamp = stamp;
   }

   /**
    * <p>Return a long stamp from the native layer.
    * @return stamp
    */
   public long getStamp() throws EnquException
   {
      String ME = "getStamp";

      int t = trace_level();

      if (t > 1) TRC(ME + ": " + "entering");

      int rc;
      long stamp = 0;

      // Stamp is set by the sendStamp callback during jEnquLocktableGetStamp and read under the
      // same lock. If no callback happens, the previous Stamp is returned.
      synchronized (EnquSync.o) {
          if (t > 1) TRC(ME + ": " + "synchronized");

          startLastOp(ME);

          if (t > 1) { 
          	TRC(ME + ": " + "call native " + "jEnquLocktableGetStamp");
          }
          startLastNativeCall();
          rc = jEnquLocktableGetStamp();
          endLastNativeCall();

          if (t > 1) TRC(ME + ": " + "native " + "jEnquLocktableGetStamp" + " done, rc = " + rc);

          stamp = Stamp;

          endLastOp();
       }

      if (t > 1) TRC(ME + ": " + "return " + stamp);

      if (rc != 0) {
         if (t > 1) TRC(ME + ": " + "throw " + "EnquException" + " " + rc);
         throw new EnquException("Enqueue Exception", rc);
      }

      return stamp;
   }

   /**
    * <p>Buffer the native properties (called from the native layer).
    */
   private void sendProperties
                    (int  maxGranules
                   , int  reserved
                   , int  reserved2
                   , int  reserved3
                   , int  reserved4
                   , int  reserved5
                   , int  reserved6
                   , int  reserved7
                    )
   {
      String ME = "sendProperties";

      // This method runs as a native callback during jEnquLocktableProperties. getProperties
      // copies these fields while still holding EnquSync.o.
      MaxGranules  = maxGranules;
      Reserved1    = reserved;
      Reserved2    = reserved2;
      Reserved3    = reserved3;
      Reserved4    = reserved4;
      Reserved5    = reserved5;
      Reserved6    = reserved6;
      Reserved7    = reserved7;

   }

   /**
    * <p>Return the native properties.
    * <br>0: MaxGranules, 1..7: reserved
    */
   public int[] getProperties() throws EnquException {
      String  ME  = "getProperties";
 
      TRC(ME + ": " + "entering");


      int[] intParams = null;

      synchronized (EnquSync.o) {
          TRC(ME + ": " + "synchronized");

          startLastOp(ME);

          TRC(ME + ": " + "call native " + "jEnquLocktableProperties");
          startLastNativeCall();
          int rc = jEnquLocktableProperties();
          endLastNativeCall();

          TRC(ME + ": " + "native " + "jEnquLocktableProperties" + " done, rc = " + rc);

          intParams = new int[8];
          intParams[0] = MaxGranules;
          intParams[1] = Reserved1;
          intParams[2] = Reserved2;
          intParams[3] = Reserved3;
          intParams[4] = Reserved4;
          intParams[5] = Reserved5;
          intParams[6] = Reserved6;
          intParams[7] = Reserved7;

          // The operation is closed before a nonzero rc is turned into an exception, so the
          // history also records failed calls.
          endLastOp();

          if (rc != 0)
          {
             TRC(ME + ": " + "throw " + "EnquException" + " " + rc);
             throw new EnquException("Enqueue Exception", rc);
          }
      }

      TRC(ME + ": " + "return");

      return intParams;
   }

   public String toString() {
      return "";
   }

   /**
    * <p>Get error message
    * @return errmsg Error message
    */
   private String getErrmsg() {
      return errmsg;
   }

   /**
    * <p>Store error message
    * @param errmsg Error message
    */
   private void setErrmsg(String errmsg) {
      this.errmsg = errmsg;
   }




   /***********************************************************************************************
    *
    * Native Lib Version Check
    *
    ***********************************************************************************************/

   private int RequiredNativeLibVersion;
   private int NativeLibVersion;
   private int NativeLibSystemId;
   private int NativeLibBitsize;
   private int NativeLibUnicode;
   private int NativeLibVersionDate;
   private int NativeLibReleaseNo;
   private int NativeLibThreads;
   private int NativeLibStartTime;
   private int NativeLibSapsystemNr;

   private int getTechInfo(int techInfo) 
   {
      return jEnquLocktableNativeInfo(techInfo);
   }

   /**
    * Indicate the version of the native library required for this release
    */

   { RequiredNativeLibVersion = 5; }

   /**
    * The library version is compared with RequiredNativeLibVersion, which the instance initializer
    * above sets to 5. A mismatch is logged and thrown with NativeLibVersion as the code.
    */
   public int checkNativeLayer() throws EnquException {
      String me = "checkNativeLayer";
      int info;

      // ...and loop...
      for (int i = 0; i < 15; i++) {
        // Info types 0 to 14 are queried. A result of -1 means the type is not available, and the
        // matching field keeps its previous value.
        info = getTechInfo(i);

        if (info != -1) {
          TRC3(me + ": infoType = " + i + " info = " + info);

          switch (i)
          {
            case 0:                 NativeLibVersion         = info; break;
            case 1:                 NativeLibSystemId        = info; break;
            case 2:                 NativeLibBitsize         = info; break;
            case 3:                 NativeLibUnicode         = info; break;
            case 4:                 NativeLibVersionDate     = info; break;
            case 5:                 NativeLibReleaseNo       = info; break;
            case 6:                 NativeLibThreads         = info; break;
            case 7:                 NativeLibStartTime       = info; break;
            case 8:                 NativeLibSapsystemNr     = info; break;
          }
        }// if
      }// for

      // ...now check
      if (NativeLibVersion != RequiredNativeLibVersion) {
         TRCERR(me + ": " + "incompatible jenqulib version");
         TRCERR(me + ": " + "NativeLibVersion         = " + NativeLibVersion);
         TRCERR(me + ": " + "RequiredNativeLibVersion = " + RequiredNativeLibVersion);

         TRC1("NativeLibVersion     = " + NativeLibVersion);
         TRC1("NativeLibSystemId    = " + NativeLibSystemId);
         TRC1("NativeLibBitsize     = " + NativeLibBitsize);
         TRC1("NativeLibUnicode     = " + NativeLibUnicode);
         TRC1("NativeLibVersionDate = " + NativeLibVersionDate);
         TRC1("NativeLibReleaseNo   = " + NativeLibReleaseNo);
         TRC1("NativeLibThreads     = " + NativeLibThreads);
         TRC1("NativeLibStartTime   = " + NativeLibStartTime);
         TRC1("NativeLibSapsystemNr = " + NativeLibSapsystemNr);

         TRCERR(me + ": " + "throw " + "EnquException: incompatible jenqulib version");
         throw new EnquException("Enqueue Exception: incompatible jenqulib version", NativeLibVersion);
      }// if

      return 0;
   }// checkNativeLayer()

   /**
    * <p>Returns readable info about the used native library.
    */
   public String[] getNativeVersionText() throws EnquException {
      String me = "getNativeVersion";

      // check all relevant variables
      checkNativeLayer();

      // in this method the return value is a string array
      // define elements to hold each information
      String[] infoText = new String[15];

      // Only slots 0 to 10 are filled. Slots 11 to 14 of the 15-element array stay null.
      if (NativeLibVersion == RequiredNativeLibVersion)
        infoText[0] = "Native Lib Version Check = OK";
      else
        infoText[0] = "Native Lib Version Check = FAILED";

      infoText[1] = "RequiredNativeLibVersion = " + RequiredNativeLibVersion;
      infoText[2] = "NativeLibVersion         = " + NativeLibVersion;
      infoText[3] = "NativeLibSystemId        = " + NativeLibSystemId;
      infoText[4] = "NativeLibBitsize         = " + NativeLibBitsize;
      infoText[5] = "NativeLibUnicode         = " + NativeLibUnicode;
      infoText[6] = "NativeLibVersionDate     = " + NativeLibVersionDate;
      infoText[7] = "NativeLibReleaseNo       = " + NativeLibReleaseNo;
      infoText[8] = "NativeLibThreads         = " + NativeLibThreads;
      infoText[9] = "NativeLibStartTime       = " + NativeLibStartTime;
      infoText[10] = "NativeLibSapsystemNr     = " + NativeLibSapsystemNr;

      return infoText;
   }// getNativeVersionText()

   public static final int getVersion()
   {
      return EnquLocktableVersion;
   }


   /**
    * <p>Buffer one config entry (called from the native layer).
    */
   private void sendTypeAndStringPair( int    aTypeOfEnvKey,
                                        String aKey,
                                        String aValue)
   {
      String ME = "sendTypeAndStringPair";

      if (trace_level() > 1) {
    	 TRC(ME + "( " + aTypeOfEnvKey + "," +
    	                    aKey + "," +
    	                    aValue + ")");
      }

     if (TaSP_Type == null) {
        TaSP_Type      = new ArrayList();
     }
     if (TaSP_S1 == null) {
       TaSP_S1           = new ArrayList();
     }
     if (TaSP_S2 == null) {
        TaSP_S2           = new ArrayList();
     }

     // This method runs as a native callback. Type, key and value are appended at the same index
     // in three parallel lists.
     TaSP_Type.add(new Integer(aTypeOfEnvKey));
     TaSP_S1.add(aKey);
     TaSP_S2.add(aValue);

   }

   public String[] getConfig(int envKeysonly, String envKey) throws EnquException
   {
      String ME  = "getConfig";

      // The three lists are emptied before the native call, so afterwards they hold only pairs
      // from this call's sendTypeAndStringPair callbacks. The three lists stay index-aligned.
      synchronized (EnquSync.o) {
          TRC(ME + ": " + "synchronized");

          if (TaSP_Type == null) {
            TaSP_Type      = new ArrayList();
          }
          else {
            TaSP_Type.clear();
          }

          if (TaSP_S1 == null) {
          	TaSP_S1        = new ArrayList();
          }
          else {
            TaSP_S1.clear();
          }

          if (TaSP_S2 == null) {
             TaSP_S2        = new ArrayList();
          }
          else {
            TaSP_S2.clear();
          }
          

          startLastOp(ME);
          TRC(ME + ": " + "call native " + "jEnquLocktableGetConfig( "
                                               + envKeysonly + " " + envKey );
          startLastNativeCall();
          int rc = jEnquLocktableGetConfig(envKeysonly, envKey);
          endLastNativeCall();

          TRC(ME + ": " + "native " + "jEnquLocktableGetConfig" + " done");
          if (rc != 0)
          {
             TRC(ME + ": " + "throw " + "EnquException" + " " + rc);
             throw new EnquException("Enqueue Exception", rc);
          }

          if ((TaSP_Type == null)   ||
              (TaSP_Type.size() == 0))
          {
             TRC(ME+ ": " + "native " + "jEnquLocktableGetConfig" +
                                                " returned empty result");

             endLastOp();
             // An empty configuration is returned as null, not as an empty array.
             return null;
          }


          int count = TaSP_Type.size();
          String[] configstrlist= new String[count];
          TRC(ME + ": " + " " + "TaSP_Type = " + count);
          for (int i = 0; i < count; i++) {
            String temp2 =  TaSP_S1.get(i) + " ";
             // Each key gets one trailing blank and is padded or cut to 30 characters. Key "abc"
             // becomes "abc" followed by 27 blanks, then " = " and the value. Longer keys lose
             // everything past 30 characters.
             configstrlist[i] = leftF(temp2, 30) + " = " + TaSP_S2.get(i);
             TRC(ME + ": " + "list[i] ");
          }

          TaSP_Type.clear();
          TaSP_S1.clear();
          TaSP_S2.clear();

          endLastOp();
          return  configstrlist;
       }

   }
   


   /**
    * <p>Get technical info of the given type from the native library.
    * @return info, or -1 if not available
    */
   private native int jEnquLocktableNativeInfo(int what);

   /**
    * <p>Get current system time stamp in microseconds.
    * @return time stamp in microseconds
    */
   public long getStampUs()
   {
      return jPerfTimesgetStampUs();
   }

   /**
    * Get delta between start and current time in microseconds.
    * @param start start time stamp
    * @return time delta in microseconds
    */
   public long getDeltaUs(long start) {
      return jPerfTimesgetDeltaUs(start);
   }

   /**
    * <p>Get delta between two time stamps in microseconds.
    * @param start start time stamp
    * @param actual actual time stamp
    * @return time delta in microseconds
    */
   public long getDelta2Us(long start, long actual) 
   {
      return jPerfTimesgetDelta2Us(start, actual);
   }

   /**
    * Get elapsed time.
    * @return the current elapse time.
    */
   public long getElapsed() {
      return jPerfTimeselapsed();
   }

   public long getLastOpUs() { 
   	  return LastOpUs;
   }

   public long getLastNativeCallUs() {
   	  return LastNativeCallUs;
   }

   public long getLastNativeCalleeUs() {
      return LastNativeCalleeUs;
   }

   public long getLastEnqSrvCallUs() {
      return LastEnqSrvCallUs;
   }

   public long getLastNativeUpCallUs() {
      return LastNativeUpCallUs;
   }

   /**
    * <p>Return timing details for the last native call.
    * @return result of jPerfTimeslastCall
    */
   private long getLastNativeUs() {
      return jPerfTimeslastCall();
   }

   /**
    * <p>Return timing details for the last enq call.
    * @return result of jPerfTimeslastEnq
    */
   private long getLastEnqUs() {
      return jPerfTimeslastEnq();
   }

   private long getLastUpCallUs() {
      return jPerfTimeslastUpCall();
   }


   public void dumpLastOpHist() {
     String ME = "dumpLastOpHist";
     int i;
     long delta = 0;
     long lasttime = 0;

     // The file is named after the class, created relative to the working directory, and
     // overwritten on every dump.
     String fileName = new String(this.getClass().getName() + "_OpHist");

     File file = new File(fileName);
     // the writer is closed however the dump ends
     try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
        
        out.println("");
          out.println("Operation time statistics.  FIFO Size: " + LastOpHistMax
                                          + "  LastEntry: " + LastOpHist);
        out.println("+---------------+---------------+------+----------+----------+----------+----------+----------+");
        out.println(  "| Funct         |          Time |   ms |    Total |  NatCall |   Native |  Enqueue |   UpCall |");
        out.println(  "+---------------+---------------+------+-----------+----------+----------+----------+----------+");
               
        // The ring is printed oldest first: from LastOpHist + 1 to the end, then from 0 through
        // LastOpHist. With a size of 5 and LastOpHist = 2, the order is 3, 4, 0, 1, 2. Slots never
        // written have a null function name and are skipped.
        for (i = LastOpHist + 1; i < LastOpHistMax; i++) {
           if (LastLastOpFunctHist[i] != null) {
             if (lasttime != 0) {
                // delta is the time in milliseconds since the previous printed entry. The first
                // row prints 0.
                delta = LastOpTime[i] - lasttime;
             }
             lasttime = LastOpTime[i];

             out.println( leftF  (LastLastOpFunctHist[i],15) 
                        + " " + rightF (LastOpTime[i], 15)
                        + " " + rightF (delta, 6)
                        + " " + rightF (LastOpUsHist           [i], 10) 
                        + " " + rightF (LastNativeCallUsHist   [i], 10)
                        + " " + rightF (LastNativeCalleeUsHist [i], 10) 
                        + " " + rightF (LastEnqSrvCallUsHist   [i], 10) 
                        + " " + rightF (LastNativeUpCallUsHist [i], 10));
           }
         }
         for (i = 0; i <= LastOpHist; i++) {
           if (LastLastOpFunctHist[i] != null) {
             if (lasttime != 0) {
                delta = LastOpTime[i] - lasttime;
              }
             lasttime = LastOpTime[i];

             out.println( leftF  (LastLastOpFunctHist[i],15) 
                        + " " + rightF (LastOpTime[i], 15)
                        + " " + rightF (delta, 6)
                        + " " + rightF (LastOpUsHist           [i], 10)
                        + " " + rightF (LastNativeCallUsHist   [i], 10) 
                        + " " + rightF (LastNativeCalleeUsHist [i], 10)
                        + " " + rightF (LastEnqSrvCallUsHist   [i], 10) 
                        + " " + rightF (LastNativeUpCallUsHist [i], 10));
           }
        }
      } 
      catch (Exception e) {
         TRCERR(ME+": write to " + fileName + "failed." + e.toString());
      }
   }

   /***********************************************************************************************
    *
    * Declarations of native functions implemented in jenqulib
    *
    ***********************************************************************************************/


   /**
    * <p>Read the lock table; entries are passed back through add().
    * @return rc
    */
   private native int jEnquLocktableList(String aArg0, String aArg1,
                        String aArg2, String aArg3);

   private native int jEnquLocktableSapargv(String[] arglist);



   /**
    * <p>Perform a lock operation on the given granules.
    * @return rc
    */
  private native int jEnquLocktableOp
                        (char op, int grplocmode, int usecount,
                         String                  owner1, 
                         String                  owner2, 
                         char                    backuptype, 
                         String                  obj      , 
                         String                  clientnr, 
                         String                  username, 
                         String                  transactnr, 

                         EnquLocktableGranule[] arg
                        );

   /**
    * Get owner ids from runtime; they are passed back through sendOwnerIDs().
    * @return rc
    */
   private native int jEnquLocktableGetOwnerId(int indx);

   /**
    * <p>Set trace level for C processing.
    * @param trace Trace level.
    */
   private native int jEnquLocktableSetTrace(int trace);

   /**
    * <p>Get properties from runtime; they are passed back through sendProperties().
    * @return rc
    */
  private native int jEnquLocktableProperties();

  

   /**
    * <p>Get stamp from runtime; it is passed back through sendStamp().
    * @return rc
    */
   private native int jEnquLocktableGetStamp();

   /**
    * <p>Get Config info from runtime; entries are passed back through sendTypeAndStringPair().
    * @return rc
    */
   private native int jEnquLocktableGetConfig(int envkeysonly, String envkey);








   /**
    * Initialize the stamp service.
    */

   private native int  jPerfTimesinit();
   /**
    * <p>Get current system time stamp in microseconds.
    * @return time stamp in microseconds
    */

   private native long jPerfTimesgetStampUs();
   /**
    * Get delta between start and current time in microseconds.
    * @param start start time stamp
    * @return time delta in microseconds
    */

   private native long jPerfTimesgetDeltaUs(long start);


   private native long jPerfTimesgetDelta2Us(long start, long actual);

   /**
    * <p>Get the total elapsed time.
    * @return total elapsed time
    */
   private native long jPerfTimeselapsed();

   /**
    * <p>Get the time in microseconds for the last native call
    * @return time for last call
    */
   private native long jPerfTimeslastCall();

   /**
    * <p>Get the time in microseconds for any upcalls during the last native call
    * @return time for upcalls of the last call
    */
   private native long jPerfTimeslastUpCall();

   /**
    * <p>Get the time in microseconds for the last enqueue server call only
    * @return time for the last enqueue server call
    */
   private native long jPerfTimeslastEnq();

   /**
    * Prints the version of this class.
    * @param args not used
    */
   public static void main(String[] args) {
      System.out.println("EnquLocktable Version: " + getVersion());
   }
}
