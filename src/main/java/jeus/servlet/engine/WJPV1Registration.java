/*
 * Builds the registration frame a WJP version 1 connection sends to WebtoB and validates the
 * reply. makeRegistrationMessage lays out the same 96-byte header WJPV1Header parses, with magic
 * 9999 at 0, type at 16, svci flags at 88 and body size at 84, followed by the routingId bytes.
 * readRegstrationReply reads exactly one 96-byte header back, accepts only type 1101 with no body
 * and wraps its routing integers in a WJPV1Reply. makeSessionRoutingEngineInfo encodes the engine
 * id and name in the length-prefixed 'E' entry format that WJPV1Header.readHttpRequest parses.
 */
package jeus.servlet.engine;

import java.io.DataInputStream;
import java.io.IOException;

import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.v1.WJPV1Constants;
import jeus.util.io.IOUtil;
import jeus.util.message.JeusMessageBundles;

public class WJPV1Registration extends AbstractWJPRegistration implements WJPV1Constants {
    /**
     * -1 leaves offset 40 unwritten; 0 is written as -1; any other value is written as is.
     */
    private int threshold;

    public WJPV1Registration(final WebtoBConnectionDescriptor connectionDescriptor, String[] encodedSessionRoutingName,
            String serverGroupName, String serverName, int threshold) {
        // Delegates with a thread count of 0.
        this(connectionDescriptor, encodedSessionRoutingName, serverGroupName, serverName, 0, threshold);
    }

    public WJPV1Registration(final WebtoBConnectionDescriptor connectionDescriptor, String[] encodedSessionRoutingName,
            String serverGroupName, String serverName, final int threadCount, int threshold) {
        super(connectionDescriptor, encodedSessionRoutingName, serverGroupName, serverName);
        this.threshold = threshold;
        this.threadCount = threadCount;
    }

    @Override
    protected byte[] makeSessionRoutingEngineInfo(String[] encodedSessionRoutingName) {
        // Index 1 holds the encoded id and index 0 the real name; each becomes a name-tab-value
        // pair.
        String encodeId = "JENGINEID" + "\t" + encodedSessionRoutingName[1];
        String realId = "JENGINENAME" + "\t" + encodedSessionRoutingName[0];

        byte[] encodeIdBytes = encodeId.getBytes();
        byte[] realIdBytes = realId.getBytes();
        //0000E + encodeId + 0000E + realId + 0000
        String result = "0000E" + encodeId + "0000E" + realId + "0000";

        int encodeNameLength = encodeIdBytes.length;
        int realNameLength = realIdBytes.length;

        byte[] encodeLengthBytes = String.valueOf(encodeNameLength).getBytes();
        byte[] realLengthBytes = String.valueOf(realNameLength).getBytes();
        byte[] resultByte = result.getBytes();

        //copy length field
        System.arraycopy(encodeLengthBytes, 0, resultByte, 4 - encodeLengthBytes.length, encodeLengthBytes.length);

        // The second entry starts after four digits, the 'E' byte and the first value, so 5 + 13 =
        // 18 in the example above.
        int realNameStart = 1 + 4 + encodeNameLength;
        System.arraycopy(realLengthBytes, 0, resultByte, realNameStart + 4 - realLengthBytes.length, realLengthBytes.length);

        return resultByte;
    }

    @Override
    public byte[] makeRegistrationMessage(boolean isLittleEndian, int connectionId, int svri,
            boolean needConnectionType, int unused) {
        // The routing bytes follow the fixed header as the frame body.
        byte[] header = new byte[96 + routingId.length];

        //write magic
        IOUtil.writeInt(header, 0, 9999, isLittleEndian);

        IOUtil.writeInt(header, 16, 101, isLittleEndian);
        // The thread count goes at offset 4, where WJPV1Header places the sequence number in
        // request and response frames.
        IOUtil.writeInt(header, 4, threadCount, isLittleEndian);
        IOUtil.writeInt(header, 28, connectionId, isLittleEndian);
        // Without the flag, offset 8 stays zero from the fresh array.
        if (needConnectionType) {
            IOUtil.writeInt(header, 8, 3, isLittleEndian);
        }

        int svciflags = 0;

        // Only the prefetch bit depends on configuration; the other five bits are set on every
        // registration.
        if (connectionDescriptor.getRequestPrefetch()) {
            svciflags |= 2;
        }

        svciflags |= 4;
        svciflags |= 262144;
        svciflags |= 2097152;
        svciflags |= 8388608;
        svciflags |= 33554432;

        IOUtil.writeInt(header, 88, svciflags, isLittleEndian);
        IOUtil.writeInt(header, 20, svri, isLittleEndian);

        IOUtil.writeInt(header, 24, 0, isLittleEndian);
        IOUtil.writeInt(header, 92, 0, isLittleEndian);

        if (serverGroupName != null) {
            byte[] svrGroupNameBytes = serverGroupName;
            // Names are copied as NUL-terminated strings at 52 and 68; the group name is optional,
            // the server name is always written.
            System.arraycopy(svrGroupNameBytes, 0, header, 52, svrGroupNameBytes.length);
            header[52 + svrGroupNameBytes.length] = 0;
        }

        byte[] svrNameBytes = serverName;
        System.arraycopy(svrNameBytes, 0, header, 68, svrNameBytes.length);
        header[68 + svrNameBytes.length] = 0;

        System.arraycopy(routingId, 0, header, 96, routingId.length);
        // The body size at 84 equals the routing bytes appended at offset 96.
        IOUtil.writeInt(header, 84, routingId.length, isLittleEndian);

        if (threshold != -1) {
            int sentThreshold = threshold;
            // Example: a threshold of 5 is sent as 5, while 0 goes out as -1.
            if (sentThreshold == 0) {
                //0 is sent as -1
                sentThreshold = -1;
            }

            IOUtil.writeInt(header, 40, sentThreshold, isLittleEndian);
        }
        return header;
    }

    @Override
    public WJPRegistration.Reply readRegstrationReply(DataInputStream inputStream, byte[] header) throws IOException {
        //read only the fixed-size header
        inputStream.readFully(header, 0, 96);

        //check magic
        int magic = IOUtil.readInt(header, 0);
        // The reply must carry the same magic value as every other frame.
        if (magic != 9999) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3361,
                    new Object[]{magic}));
        }

        int type = IOUtil.readInt(header, 16);
        // Any type other than 1101 means the peer did not answer the registration.
        if (type != 1101) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3370,
                    new Object[]{type}));
        }

        int msize = IOUtil.readInt(header, 84);
        // Only the header was read, so a positive body size is refused rather than left unread on
        // the stream; zero or negative sizes pass.
        if (msize > 0) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3348,
                    new Object[]{msize}));
        }

        // The routing integers come from the same offsets parseHeader uses for reply type, client
        // id, svci code and svci flags.
        int svri = IOUtil.readInt(header, 20);
        int clid = IOUtil.readInt(header, 24);
        int spri = IOUtil.readInt(header, 92);
        int rflag = IOUtil.readInt(header, 88);

        return new WJPV1Reply(svri, clid, spri, rflag);
    }

    /**
     * Non-static inner class holding the client id, svci code and reply flags of an accepted
     * registration beside the svri kept by the superclass.
     */
    public class WJPV1Reply extends WJPRegistration.Reply {
        private int clid;
        private int spri;
        private int rflag;

        public WJPV1Reply(int svri, int clid, int spri, int rflag) {
            super(svri);
            this.clid = clid;
            this.spri = spri;
            this.rflag = rflag;
        }

        public int getClid() {
            return clid;
        }

        public int getSpri() {
            return spri;
        }

        public int getRflag() {
            return rflag;
        }
    }

    @Override
    public int getHeaderSize() {
        return 96;
    }
}
