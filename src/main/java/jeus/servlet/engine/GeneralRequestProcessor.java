/*
 * Runnable request processor: read status, reconnect and run state, exit callback, termination,
 * address.
 */
package jeus.servlet.engine;

public interface GeneralRequestProcessor extends Runnable {
	boolean isRequestSuccessfullyRead();

	public boolean isReconnecting();

	public boolean isRunning();

	public void threadExitCallback();

	public void terminate();

	public String getAddress();
}
