/*
 * Describes one protocol connection: version and header size, connection and server identifiers,
 * prebuilt shutdown, suspend and resume request bytes, and flags for the optional features it
 * supports.
 */
package jeus.servlet.webtob;

public interface WJP {

    public abstract class Reply {
        private int svri;

        public Reply(int svri) {
            this.svri = svri;
        }

        public int getSvri() {
            return svri;
        }
    }

    int version();

    int headerSize();

    int connectionId();

    int svri();

    int pushType();

    byte[] shutdownRequest();

    byte[] suspendRequest();

    byte[] resumeRequest();

    boolean isSuspendSupported();

    boolean isLongtypeLengthSupported();

    boolean isQueueSizeRequestSupported();

    String getServerName();

    String getRoutingId();

    String getRoutingName();
}
