package com.sap.bc.krn.enqu;

/**
 * Computes wait times from server statistics. initialize receives the statistic and an endpoint
 * count, and getWaitTime maps a number of waiters to a wait time.
 */
public interface EnquWaitTimeCal
{
	// initially calculate waittimes from the statistics
	public void initialize(EnquStatistic statistic, int endpoints);
	// return a waittime
	public int getWaitTime(int nowaiters);
}
