package com.sap.engine.core.thread;

/**
 * Stand-in for the host's thread manager, which the application server hands in.
 * Only the member this library calls; every caller here passes null.
 */
public interface ThreadManager {

	/**
	 * Starts the thread under the host's control.
	 */
	public void startThread(Thread thread, boolean system);
}
