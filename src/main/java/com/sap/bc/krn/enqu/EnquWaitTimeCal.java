package com.sap.bc.krn.enqu;

/**
 * Computes wait times from server statistics. initialize receives the statistic and the timeout,
 * and getWaitTime maps the count of the wait to a wait time.
 */
public interface EnquWaitTimeCal
{
	// initially calculate waittimes from the statistics
	public void initialize(EnquStatistic statistic, int timeout);
	// return a waittime
	public int getWaitTime(int waitCount);
}
