// Stand-in for the host's mark of threads whose per-request resources (thread locals) may leak.
package jeus.server;

public interface ResourceLeakSuspect {
	boolean isNeededThreadLocalRemove();

	void setNeededThreadLocalRemove(boolean neededThreadLocalRemove);
}
