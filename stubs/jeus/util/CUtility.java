// Stand-in for the host server's native process helpers: process id, environment, thread dump.
package jeus.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public final class CUtility {
	public static final long thisProcessPID = ProcessHandle.current().pid();

	private CUtility() {
	}

	public static String getenv(String name) {
		return System.getenv(name);
	}

	/** Prints a dump of every thread to standard output; only this process can be dumped. */
	public static void dumpThreadStack(long pid) {
		if (pid != thisProcessPID) {
			return;
		}
		StringBuilder sb = new StringBuilder("Full thread dump of process ").append(pid).append('\n');
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
			sb.append(info);
		}
		System.out.print(sb);
		System.out.flush();
	}
}
