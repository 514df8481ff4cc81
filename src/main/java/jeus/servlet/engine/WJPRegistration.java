/*
 * Declares how a connection's registration message is built in either byte order, and how the
 * reply is read back into a Reply that carries the svri value.
 */
package jeus.servlet.engine;

import java.io.DataInputStream;
import java.io.IOException;

public interface WJPRegistration {
    public byte[] makeRegistrationMessage(boolean isLittleEndian, int connectionId, int svri, boolean isDomainSocket, int pushType);

    public Reply readRegstrationReply(DataInputStream dis, byte[] headerBuf) throws IOException;

    int getHeaderSize();

    public static abstract class Reply {
        private int svri;

        public Reply(int svri) {
            this.svri = svri;
        }

        public int getSvri() {
            return svri;
        }
    }
}
