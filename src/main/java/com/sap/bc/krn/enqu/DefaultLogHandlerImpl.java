/*
 * Prints enqueue log messages to the console, with one static trace level shared by every instance
 * gating info and error output.
 */
package com.sap.bc.krn.enqu;

/**
 *	default implementation for JAVA jobs
 */
public class DefaultLogHandlerImpl
    implements LogHandler
{
    public DefaultLogHandlerImpl()
    {
    }

    public void logTrace(int trace_level, String msg)
    {
        System.out.println("Enqu-Trace: " + msg);

        // Level 2 or more shows info; 0 silences errors.
        tracelevel = trace_level;
    }

    public void logInfo(String msg)
    {
		if (tracelevel > 1)
			System.out.println("Enqu-Info:  " + msg);
	}

    public void logError(String msg)
    {
		if (tracelevel > 0)
			System.err.println("Enqu-Error: " + msg);
    }

    private static int tracelevel = 1;
}
