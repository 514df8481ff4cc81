/*
 * Scavenges sessions in every context of the snapshot, giving all of them one timestamp taken at
 * the start of the run.
 */
package jeus.servlet.common;

import java.util.Collection;

import jeus.servlet.engine.Context;

public class SessionMonitor extends Monitor {

    SessionMonitor() {
        super("SessionMonitor", true);
    }

    @Override
    protected void doJob(Collection<Context> contextListSnapshot) {
        long timeStamp = System.currentTimeMillis();

        for (Context context : contextListSnapshot) {
            context.scavengeSessions(timeStamp);
        }
    }
}
