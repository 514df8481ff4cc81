/*
 * Reports whether an implementer is connecting and whether it is running.
 */
package jeus.servlet.engine;

public interface Dedicated {
	public boolean isConnecting();

	public boolean isRunning();
}
