/*
 * Holds the server's statistic table as a flat int array decoded from a conversion stream, and
 * formats it for display. The package-private constructor parses a fixed header, checks its type,
 * struct version and count, then reads that many ints into m_valueArray. Callers address single
 * values through the index constants with getValue. toString picks a common or extended report
 * depending on how many values arrived.
 */
package com.sap.bc.krn.enqu;

import java.io.IOException;

/**
 * Implementing EnquConvStreamStruct supplies TYPE_STATISTIC, which the constructor compares with
 * the stream's type byte.
 */
public class EnquStatistic implements EnquConvStreamStruct
{
	/**
	 * Set only by the constructor; its length is the count the server sent, which can be fewer
	 * than the 50 indices defined below.
	 */
	public int[] m_valueArray;

	// expected structure version
	private static final int UNI_STATISTIC_STRUCT_VERSION = 1;

	// value indices in the statistic table
	public static final int T_Request     = 0;
	public static final int T_Enque       = 1;
	public static final int T_EnqueOp     = 2;
	public static final int T_Deque       = 3;
	public static final int T_DequeAll    = 4;
	public static final int T_EnqueInfo   = 5;
	public static final int T_EnquePerm   = 6;
	public static final int T_Convert     = 7;
	public static final int T_Check       = 8;
	public static final int T_CheckScan   = 9;
	public static final int T_Set         = 10;
	public static final int T_Remove      = 11;
	public static final int T_Backup      = 12;
	public static final int T_Report      = 13;
	public static final int T_Insert      = 14;
	/**
	 * Indices 15 to 44 are printed only by the extended report in toString; indices 45 to 49 are
	 * never printed and can be read only through getValue.
	 */
	public static final int CntEnq        = 15;
	public static final int CntEnqFail    = 16;
	public static final int CntEnqError   = 17;
	public static final int CntDeq        = 18;
	public static final int CntDeqError   = 19;
	public static final int CntDeqAll     = 20;
	public static final int CntClnUp      = 21;
	public static final int CntPerm       = 22;
	public static final int CntInfo       = 23;
	public static final int CntComp       = 24;
	public static final int CntVefy       = 25;
	public static final int CntWrite      = 26;
	public static final int CntBckWr      = 27;
	public static final int MaxUsers      = 28;
	public static final int PeakUser      = 29;
	public static final int ActUser       = 30;
	public static final int MaxArgs       = 31;
	public static final int PeakArg       = 32;
	public static final int ActArg        = 33;
	public static final int MaxEntries    = 34;
	public static final int PeakEntry     = 35;
	public static final int ActEntry      = 36;
	public static final int PeakUsVB      = 37;
	public static final int ActUsVB       = 38;
	/**
	 * Each time total is split over two ints: toString divides the first by 1000000 and multiplies
	 * its _1000s partner by 1000, then adds the two to get seconds.
	 */
	public static final int T_Lock_Sum           = 39;
	public static final int T_Lock_Sum_1000s     = 40;
	public static final int T_WaitLock_Sum       = 41;
	public static final int T_WaitLock_Sum_1000s = 42;
	public static final int T_Total_Sum          = 43;
	public static final int T_Total_Sum_1000s    = 44;
	public static final int FetchOp              = 45;
	public static final int FetchRec             = 46;
	public static final int InsertRec            = 47;
	public static final int UpdateRec            = 48;
	public static final int DeleteRec            = 49;


	/**
	 * No bounds check is made, so an index at or beyond getNoOfValues() throws
	 * ArrayIndexOutOfBoundsException; compare against it when the server may send a short table.
	 */
	public int getValue(int index)
	{
		return m_valueArray[index];
	}

	public int getNoOfValues()
	{
		return m_valueArray.length;
	}

	// returns only the common parts (may be overwritten for special purpose)
	public String getCommonPart()
	{
		// Needs indices 0 to 14, so at least 15 values; with 10 values it returns the text "ERROR:
		// invalid array size (10<=14)" instead of throwing.
		if (m_valueArray.length <= T_Insert)
			return "ERROR: invalid array size (" + m_valueArray.length + "<=" + T_Insert + ")";
		StringBuffer sb = new StringBuffer();
		sb.append("Statistic (common part):\n" );
		// T_EnqueOp and T_EnquePerm are not printed in this part.
		sb.append("\tT_Request............: " + m_valueArray[T_Request]   + "\n" );
		sb.append("\tT_Enque..............: " + m_valueArray[T_Enque]     + "\n" );
		sb.append("\tT_Deque..............: " + m_valueArray[T_Deque]     + "\n" );
		sb.append("\tT_DequeAll...........: " + m_valueArray[T_DequeAll]  + "\n" );
		sb.append("\tT_EnqueInfo..........: " + m_valueArray[T_EnqueInfo] + "\n" );
		sb.append("\n" );
		sb.append("\tT_Convert............: " + m_valueArray[T_Convert]   + "\n" );
		sb.append("\tT_Check..............: " + m_valueArray[T_Check]     + "\n" );
		sb.append("\tT_CheckScan..........: " + m_valueArray[T_CheckScan] + "\n" );
		sb.append("\tT_Set................: " + m_valueArray[T_Set]       + "\n" );
		sb.append("\tT_Remove.............: " + m_valueArray[T_Remove]    + "\n" );
		sb.append("\tT_Backup.............: " + m_valueArray[T_Backup]    + "\n" );
		sb.append("\tT_Insert.............: " + m_valueArray[T_Insert]    + "\n" );
		return(sb.toString());
	}

	public String toString()
	{
		// The extended report reads up to index 44, so it needs at least 45 values; a table of,
		// say, 40 values falls back to the common part, which shows none of the counters from
		// index 15 on.
		if (m_valueArray.length <= T_Total_Sum_1000s)
			return getCommonPart();
		StringBuffer sb = new StringBuffer();
		sb.append("Statistic (extended):\n" );
		sb.append("\tEnqueue Requests.....: " + m_valueArray[CntEnq]           + "\n" );
		sb.append("\t   Rejects...........: " + m_valueArray[CntEnqFail]        + "\n" );
		sb.append("\t   Errors............: " + m_valueArray[CntEnqError]       + "\n" );
		sb.append("\tDequeue Requests.....: " + m_valueArray[CntDeq]            + "\n" );
		sb.append("\t   Errors............: " + m_valueArray[CntDeqError]       + "\n" );
		sb.append("\tDequeueAll Requests..: " + m_valueArray[CntDeqAll]         + "\n" );
		sb.append("\tCleanUp Requests.....: " + m_valueArray[CntClnUp]          + "\n" );
		sb.append("\tBackup Requests......: " + m_valueArray[CntPerm]           + "\n" );
		sb.append("\tReporting Requests...: " + m_valueArray[CntInfo]           + "\n" );
		sb.append("\tCompress Requests....: " + m_valueArray[CntComp]           + "\n" );
		sb.append("\tVerify Requests......: " + m_valueArray[CntVefy]           + "\n" );
		sb.append("\tWrites to File.......: " + m_valueArray[CntWrite]          + "\n" );
		sb.append("\t   Backup............: " + m_valueArray[CntBckWr]          + "\n" );
		sb.append("\tOwner Names..........: " + m_valueArray[MaxUsers]          + "\n" );
		sb.append("\t   Peak Util.........: " + m_valueArray[PeakUser]          + "\n" );
		sb.append("\t   Actual Util.......: " + m_valueArray[ActUser]           + "\n" );
		sb.append("\tGranule Arguments....: " + m_valueArray[MaxArgs]           + "\n" );
		sb.append("\t   Peak Util.........: " + m_valueArray[PeakArg]           + "\n" );
		sb.append("\t   Actual Util.......: " + m_valueArray[ActArg]            + "\n" );
		sb.append("\tGranule Entries......: " + m_valueArray[MaxEntries]        + "\n" );
		sb.append("\t   Peak Util.........: " + m_valueArray[PeakEntry]         + "\n" );
		sb.append("\t   Actual Util.......: " + m_valueArray[ActEntry]          + "\n" );
		sb.append("\tUpdate Queue Peak....: " + m_valueArray[PeakUsVB]          + "\n" );
		sb.append("\t   Actual ...........: " + m_valueArray[ActUsVB]           + "\n" );
		sb.append("\n" );
		// Example: T_Lock_Sum 2500000 and T_Lock_Sum_1000s 3 give 2500000/1000000 = 2 plus 3*1000
		// = 3000, printed as 3002s; integer division drops the fractional second.
		sb.append("\tTotal Lock Time......: " + (m_valueArray[T_Lock_Sum] / 1000000 + m_valueArray[T_Lock_Sum_1000s] * 1000) + "s total\n" );
		sb.append("\tTotal Lock Wait Time.: " + (m_valueArray[T_WaitLock_Sum] / 1000000 + m_valueArray[T_WaitLock_Sum_1000s] * 1000) + "s total\n" );
		sb.append("\tTotal Server Time....: " + (m_valueArray[T_Total_Sum] / 1000000 + m_valueArray[T_Total_Sum_1000s] * 1000) + "s total\n" );
		return(sb.toString());
	}

	/**
	 * Reads in order: 4 version bytes skipped, 1 type byte, 3 bytes skipped, an int struct
	 * version, 4 more bytes skipped, an int count, then count ints. The reads are sequential, so
	 * the stream must be positioned at the start of the structure.
	 */
	EnquStatistic(EnquConvInStream s) throws EnquConvException {
        String mn = "EnquStatistic";

        try {
            // skip version
            s.skip(4);
            // check if the struct type is correct
            byte sp_type = (byte) s.read();
            if(sp_type != TYPE_STATISTIC)
                throw new EnquConvException(mn + ": invalid type (" + sp_type + "<>" + TYPE_STATISTIC + ")");
            s.skip(3);
            // check if the structure version is correct
            int uni_statistic_struct_version = s.readInt();
            if(uni_statistic_struct_version != UNI_STATISTIC_STRUCT_VERSION)
                throw new EnquConvException(mn + ": invalid version (" + uni_statistic_struct_version + "<>" + UNI_STATISTIC_STRUCT_VERSION + ")");
            s.skip(4);
            int count = s.readInt();
            // Rejects negative counts and counts that could not fit even if the whole buffer held
            // ints, before the array is allocated; a 400-byte buffer allows at most 100.
            if(count < 0 || count > s.data.length / 4)
                throw new EnquConvException(mn + ": invalid element number (" + count + ")");

            m_valueArray = new int[count];
            for(int i = 0; i < count; i++)
                m_valueArray[i] = s.readInt();

        }
        catch(IOException e) {
            // An IOException from any of the sequential reads is rethrown as an EnquConvException.
            throw new EnquConvException(mn + ": input data to small");
        }
    }
}
