/*
 * Writes servlet responses back over a Tmax connection. Each outgoing block gets a Tmax header,
 * and when the request came through the HTTP gateway it also gets a 96-byte WebToB header and a
 * metadata body that carries the response headers and status. selectBlockingOutputAdaptor installs
 * the TmaxOutputAdaptor built in the constructor; that adaptor owns the header and body buffers
 * and calls back here through getWebServerHeaderSize, getWebServerSpecificBody and
 * setWebServerHeader. setWebServerHeader keeps a running body length in webtobClenCount and writes
 * and clears it on the last block, so one response's blocks must go through the same instance in
 * order.
 */
package jeus.servlet.engine.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jeus.servlet.engine.ServletSocket;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.tcp.TmaxServletRequestImpl;
import jeus.servlet.tcp.TmaxServletResponse;

/**
 * OutputStream for responses sent back over a Tmax connection.
 * Writes are delivered through a TmaxOutputAdaptor, while this class
 * fills in the Tmax header and, for HTTP gateway requests, the
 * WebToB header and metadata.
 */
public class TmaxOutputStream extends WebServerOutputStream {
    /** TmaxAdaptor instance */
    private final TmaxOutputAdaptor tmaxAdaptor;

    /** WebToB Content-Length count where metadata of header is included */
    private int webtobClenCount;

    /** TMaxHeader instance containing information of webtob */
    private final TmaxHeader tmaxHeader;

    /**
     * Start of request processing and the time of the latest header write, in milliseconds; both
     * are refreshed on every setWebServerHeader call and used to stamp the elapsed time into the
     * Tmax header.
     */
    long startTime;
    long endTime;

    /**
     * Constructor of TmaxOutputStream.
     *
     * @param tmaxHeader TmaxHeader instance
     * @param socket     socket between Tmax and  JEUS  Server
     * @param timeout    timeout passed to the underlying stream
     * @throws IOException if Socket is error
     */
    public TmaxOutputStream(TmaxHeader tmaxHeader, ServletSocket socket, int timeout) throws IOException {
        super(socket, 0, timeout, true);
        this.tmaxHeader = tmaxHeader;
        // This runs after super so that the out, httpHeader and httpBody the superclass sets up
        // exist; the adaptor is not active until selectBlockingOutputAdaptor installs it.
        this.tmaxAdaptor = new TmaxOutputAdaptor(out, this, httpHeader, httpBody);
    }

    TmaxHeader getTmaxHeader() {
        return tmaxHeader;
    }

    /**
     * Installs the Tmax adaptor only if no adaptor is set yet and points it at the current out
     * stream; when one was already chosen it returns false and changes nothing.
     */
    public boolean selectBlockingOutputAdaptor() {
        if (adaptor != null) {
            return false;
        }

        adaptor = tmaxAdaptor;
        adaptor.setOutputStream(out);
        return true;
    }

    byte[] getWebServerSpecificBody() {
        TmaxServletRequestImpl tmaxreq = (TmaxServletRequestImpl) request;

        // Only HTTP gateway requests get a metadata body; other requests, and a missing request,
        // get null.
        if (tmaxreq != null && tmaxreq.isHttpGW) {
            byte[] metadata = makeMetaData();

            if (logger.isLoggable(JeusMessage_WebContainer4._4501_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4501_LEVEL, JeusMessage_WebContainer4._4501, String.valueOf(metadata.length));
            }

            return metadata;
        }
        return null;
    }

    public int getWebServerHeaderSize() {
        TmaxServletRequestImpl tmaxreq = (TmaxServletRequestImpl) request;

        if (tmaxreq != null && tmaxreq.isHttpGW) {
            // Tmax header followed by the 96-byte WebToB header
            if (logger.isLoggable(JeusMessage_WebContainer4._4503_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4503_LEVEL, JeusMessage_WebContainer4._4503, String.valueOf(tmaxHeader.TMAX_HEADER_SIZE() + 96));
            }

            return (tmaxHeader.TMAX_HEADER_SIZE() + 96);
        } else {
            if (logger.isLoggable(JeusMessage_WebContainer4._4502_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4502_LEVEL, JeusMessage_WebContainer4._4502, String.valueOf(tmaxHeader.TMAX_HEADER_SIZE()));
            }

            return tmaxHeader.TMAX_HEADER_SIZE();
        }
    }

    /**
     * Fills the framing headers at buf[off] for one outgoing block; totalCount is the size of the
     * whole block with both headers, and last marks the final block of the response.
     */
    public void setWebServerHeader(boolean last, int totalCount, int off, byte[] buf) {
        TmaxServletRequestImpl tmaxreq = (TmaxServletRequestImpl) request;
        TmaxServletResponse tmaxres = (TmaxServletResponse) response;
        byte[] headerBytes = tmaxres.getTmaxHeader();
        startTime = tmaxres.getStartTime();
        endTime = System.currentTimeMillis();
        long processingTime = endTime - startTime;
        // Elapsed time is split into whole seconds and leftover milliseconds, each stored
        // big-endian as 16 bits in bytes 4 to 7 of the Tmax header; 2345 ms gives sec 2 and msec
        // 345.
        short sec = (short) (processingTime / 1000);
        short msec = (short) (processingTime % 1000);

        headerBytes[4] = (byte) (sec >> 8);
        headerBytes[5] = (byte) (sec);
        headerBytes[6] = (byte) (msec >> 8);
        headerBytes[7] = (byte) (msec);

        // Plain Tmax requests need only the Tmax header copied in front of the data, so all the
        // gateway fields below are skipped.
        if (!tmaxreq.isHttpGW) {
            System.arraycopy(headerBytes, 0, buf, off, headerBytes.length);
            if (logger.isLoggable(JeusMessage_WebContainer4._4504_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4504_LEVEL, JeusMessage_WebContainer4._4504, String.valueOf(TmaxUtil.readInt(headerBytes, tmaxHeader.SVCILEN_OFFSET())));
            }
            return;
        }

        // The Tmax service length covers everything after the Tmax header, including the 96-byte
        // WebToB header, and the message type is raised by 1000 for gateway replies; with a Tmax
        // header of H bytes, a 1000-byte block gets a length of 1000 - H.
        int size = totalCount - tmaxHeader.TMAX_HEADER_SIZE();
        int msgtype = TmaxUtil.readInt(headerBytes, tmaxHeader.MSGTYPE_OFFSET());

        TmaxUtil.writeInt(headerBytes, msgtype + 1000, tmaxHeader.MSGTYPE_OFFSET());
        TmaxUtil.writeInt(headerBytes, size, tmaxHeader.SVCILEN_OFFSET());

        System.arraycopy(headerBytes, 0, buf, off, headerBytes.length);
        if (logger.isLoggable(JeusMessage_WebContainer4._4505_LEVEL)) {
            logger.log(JeusMessage_WebContainer4._4505_LEVEL, JeusMessage_WebContainer4._4505, String.valueOf(TmaxUtil.readInt(headerBytes, tmaxHeader.SVCILEN_OFFSET())));
        }

        off += headerBytes.length;
        // The WebToB header is cleared first so that every field not written below is zero.
        for (int i = off; i < off + 96; i++) {
            buf[i] = 0;
        }

        // Once both headers are removed, totalCount is this block's body length; it is stored at
        // offset 84 and added to the running count in webtobClenCount.
        totalCount -= tmaxHeader.TMAX_HEADER_SIZE();
        totalCount -= 96;
        webtobClenCount += totalCount;
        // Every integer field of the WebToB header is written big-endian, and the first four bytes
        // always hold the same constant.
        buf[off + 0] = 0x00;
        buf[off + 1] = 0x00;
        buf[off + 2] = 0x27;
        buf[off + 3] = 0x0f;
        buf[off + 84 + 0] = (byte) (totalCount >> 24);
        buf[off + 84 + 1] = (byte) (totalCount >> 16);
        buf[off + 84 + 2] = (byte) (totalCount >> 8);
        buf[off + 84 + 3] = (byte) (totalCount);

        // The block type at offset 16 is always 1301 outside buffered mode; in buffered mode it is
        // 5301 for earlier blocks and 5302 for the final one.
        int type = 1301;
        if (bufferedMode) {
            if (last) {
                type = 5302;
            } else {
                type = 5301;
            }
        }

        buf[off + 16] = (byte) (type >> 24);
        buf[off + 16 + 1] = (byte) (type >> 16);
        buf[off + 16 + 2] = (byte) (type >> 8);
        buf[off + 16 + 3] = (byte) (type);

        // The sequence number, status code, client id and other request-derived values are written
        // back at offsets 4, 20, 24, 28, 88 and 92.
        int sequenceNumber = tmaxreq.getWebtobSequenceNumber();

        buf[off + 4] = (byte) (sequenceNumber >> 24);
        buf[off + 4 + 1] = (byte) (sequenceNumber >> 16);
        buf[off + 4 + 2] = (byte) (sequenceNumber >> 8);
        buf[off + 4 + 3] = (byte) (sequenceNumber);

        int scod = response.getStatus();

        buf[off + 20] = (byte) (scod >> 24);
        buf[off + 20 + 1] = (byte) (scod >> 16);
        buf[off + 20 + 2] = (byte) (scod >> 8);
        buf[off + 20 + 3] = (byte) (scod);

        int wtcid = tmaxreq.getWebtobClientId();

        buf[off + 24] = (byte) (wtcid >> 24);
        buf[off + 24 + 1] = (byte) (wtcid >> 16);
        buf[off + 24 + 2] = (byte) (wtcid >> 8);
        buf[off + 24 + 3] = (byte) (wtcid);

        int wtce = tmaxreq.getWebtobEtc();

        buf[off + 28] = (byte) (wtce >> 24);
        buf[off + 28 + 1] = (byte) (wtce >> 16);
        buf[off + 28 + 2] = (byte) (wtce >> 8);
        buf[off + 28 + 3] = (byte) (wtce);

        int svciFlags = tmaxreq.getWebtobSvciFlags();

        buf[off + 88 + 0] = (byte) (svciFlags >> 24);
        buf[off + 88 + 1] = (byte) (svciFlags >> 16);
        buf[off + 88 + 2] = (byte) (svciFlags >> 8);
        buf[off + 88 + 3] = (byte) (svciFlags);

        int svciCd = tmaxreq.getWebtobSvciCd();

        buf[off + 92] = (byte) (svciCd >> 24);
        buf[off + 92 + 1] = (byte) (svciCd >> 16);
        buf[off + 92 + 2] = (byte) (svciCd >> 8);
        buf[off + 92 + 3] = (byte) (svciCd);

        // Only the final block carries the total at offset 32: the summed block lengths minus the
        // adaptor's HTTP header size. Blocks of 300 and 500 bytes with a 200-byte HTTP header give
        // 600. The counter is then cleared for the next response.
        if (last) {
            webtobClenCount -= adaptor.getHttpHeaderSize();
            buf[off + 32] = (byte) (webtobClenCount >> 24);
            buf[off + 32 + 1] = (byte) (webtobClenCount >> 16);
            buf[off + 32 + 2] = (byte) (webtobClenCount >> 8);
            buf[off + 32 + 3] = (byte) (webtobClenCount);
            webtobClenCount = 0;
        }
    }

    protected final void webServerFinish() {
    }

    public void clearing() {
    }

    /**
     * Closes the socket stream only when the socket will not be reused and nulls out, so a second
     * call does nothing; a failure to close is ignored.
     */
    public void clearing(boolean socketReused) {
        try {
            if (!socketReused) {
                if (out != null) {
                    out.close();
                    out = null;
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Builds the gateway metadata as records, each a four-byte decimal length, one type byte and
     * the text. Header records hold key, tab and value, so the length is key bytes plus value
     * bytes plus one; for example, Server and x give 0008.
     */
    private byte[] makeMetaData() {
        TmaxServletResponse tmaxres = (TmaxServletResponse) response;
        Map headerMap = tmaxres.getHeaders();

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            Iterator iter = headerMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                ArrayList list = (ArrayList) headerMap.get(key);

                // Missing or empty value lists are skipped, and any Content-Length in the map is
                // dropped so that only the one computed below is sent.
                if (list == null || list.size() == 0 || key.equals("Content-Length")) {
                    continue;
                }

                Iterator valueIter = list.iterator();
                while (valueIter.hasNext()) {
                    String value = (String) valueIter.next();

                    // Header names starting with X- get type byte 88 and all others get 72; each
                    // value of a multi-valued header becomes its own record.
                    if (key.startsWith("X-")) {
                        bout.write(convertLength(key.getBytes().length + value.getBytes().length + 1));
                        bout.write(88);
                        bout.write((key + "\t" + value).getBytes());
                    } else {
                        bout.write(convertLength(key.getBytes().length + value.getBytes().length + 1));
                        bout.write(72);
                        bout.write((key + "\t" + value).getBytes());
                    }

                    if (logger.isLoggable(JeusMessage_WebContainer4._4507_LEVEL)) {
                        logger.log(JeusMessage_WebContainer4._4507_LEVEL, JeusMessage_WebContainer4._4507, new String[]{key, value});
                    }
                }
            }

            // Content-Length comes from the adaptor's buffered body count. The status record that
            // follows uses type 79 and counts only the status digits, so 200 gives length 0003.
            String key = "Content-Length";
            String value = String.valueOf(adaptor.getBufferCount());
            bout.write(convertLength(key.getBytes().length + value.getBytes().length + 1));
            bout.write(72);
            bout.write((key + "\t" + value).getBytes());
            if (logger.isLoggable(JeusMessage_WebContainer4._4507_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4507_LEVEL, JeusMessage_WebContainer4._4507, new String[]{key, value});
            }

            String status = Integer.toString(tmaxres.getStatus());
            bout.write(convertLength(status.getBytes().length));
            bout.write(79);
            bout.write(status.getBytes());
            if (logger.isLoggable(JeusMessage_WebContainer4._4508_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4508_LEVEL, JeusMessage_WebContainer4._4508, status);
            }

            // A length of 0000 ends the record list.
            bout.write("0000".getBytes());

            return bout.toByteArray();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return "0000".getBytes();
    }

    /**
     * Left-pads the decimal digits of len with 0x30 bytes to four bytes; 12 gives two 0x30 bytes
     * followed by the bytes of 1 and 2.
     */
    private byte[] convertLength(int len) {
        byte[] b = new byte[4];

        for (int i = 0; i < 4; i++) {
            b[i] = 0x30;
        }

        String s = String.valueOf(len);
        byte[] bb = s.getBytes();

        int off = 4 - bb.length;

        System.arraycopy(bb, 0, b, off, bb.length);

        return b;
    }
}
