// Stand-in for the host server's engine contract: the calls the server makes on an engine during its start and shutdown.
package jeus.server;

import java.util.List;

public interface JeusEngine {
	void validateEngine() throws Exception;

	/** args: the engine name, then the name of the server's base listener. */
	void createEngine(List<String> args) throws Exception;

	void startEngine() throws Exception;

	void notifyServerShutdown();

	void blockNewRequests();

	/** Returns what is left of the timeout. */
	long stopEngine(long shutdownTimeout);

	void destroyEngine();
}
