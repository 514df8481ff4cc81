/*
 * Holds one peer's HTTP/2 settings as a map from setting identifier to value, checking each value
 * as it is stored, and builds the server's SETTINGS frame bytes once, at construction. The
 * no-argument constructor gives the protocol's starting values and also serves as the baseline
 * that the descriptor constructor compares against, so only entries that differ go into the frame.
 * setSetting returns an error object instead of throwing, so the caller can turn a bad value from
 * the peer into a protocol response. update makes this object read the client's map from then on.
 */
package jeus.servlet.connection.unified.http2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.descriptor.Http2Descriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusProperties;

public class Http2Settings {
    /**
     * Setting identifiers used as map keys and as the ids that setSetting validates and that
     * FrameUtil.makeSettingsFrame receives.
     */
    public static final int HEADER_TABLE_SIZE = 1;
    public static final int ENABLE_PUSH = 2;
    public static final int MAX_CONCURRENT_STREAMS = 3;
    public static final int INITIAL_WINDOW_SIZE = 4;
    public static final int MAX_FRAME_SIZE = 5;
    public static final int MAX_HEADER_LIST_SIZE = 6;
    public static final int DEFAULT_HEADER_TABLE_SIZE = 4096;
    /**
     * The window size the server advertises, read from a system property with a default of 65536;
     * because 65536 differs from the starting value of 65535, the server frame carries this entry
     * unless the property is set to exactly 65535.
     */
    public static final int DEFAULT_INITIAL_WINDOW_SIZE = JeusProperties.getIntSystemProperty("jeus.servlet.http2.initialWindowSize", 64 * 1024);
    public static final int DEFAULT_MAX_FRAME_SIZE = 16384;
    /**
     * Each setting entry on the wire is a 2-byte identifier followed by a 4-byte value, so
     * PAIR_LEN is 6.
     */
    static final int ID_LEN = 2, VALUE_LEN = 4, PAIR_LEN = ID_LEN + VALUE_LEN;

    /**
     * Volatile so that a map swapped in by update is seen by other threads reading settings.
     */
    private volatile Map<Integer, Integer> settings = new HashMap<>();
    /**
     * Stays null for instances built with the no-argument constructor, because only the descriptor
     * constructor builds a frame.
     */
    private final byte[] serverSettingsFrame;

    public Http2Settings() {
        setSetting(HEADER_TABLE_SIZE, DEFAULT_HEADER_TABLE_SIZE);
        setSetting(ENABLE_PUSH, 1);
        setSetting(MAX_CONCURRENT_STREAMS, Integer.MAX_VALUE);
        // protocol-defined initial value (2^16 - 1) that applies until a SETTINGS frame says otherwise
        setSetting(INITIAL_WINDOW_SIZE, 65535);
        setSetting(MAX_FRAME_SIZE, DEFAULT_MAX_FRAME_SIZE);
        setSetting(MAX_HEADER_LIST_SIZE, Integer.MAX_VALUE);
        this.serverSettingsFrame = null;
    }

    /**
     * Server-side settings, where push, concurrent streams and max frame size come from the
     * descriptor and the window size comes from the system property.
     */
    public Http2Settings(Http2Descriptor http2Descriptor) {
        setSetting(HEADER_TABLE_SIZE, DEFAULT_HEADER_TABLE_SIZE);
        setSetting(ENABLE_PUSH, http2Descriptor.isSettingsEnablePush() ? 1 : 0);
        setSetting(MAX_CONCURRENT_STREAMS, http2Descriptor.getSettingsMaxConcurrentStreams());
        setSetting(INITIAL_WINDOW_SIZE, DEFAULT_INITIAL_WINDOW_SIZE);
        setSetting(MAX_FRAME_SIZE, http2Descriptor.getSettingsMaxFrameSize());
        setSetting(MAX_HEADER_LIST_SIZE, Integer.MAX_VALUE);

        // only settings that differ from the defaults are sent in the server SETTINGS frame
        Map<Integer, Integer> nonDefaultSettings = new HashMap<>();
        // Example: with push disabled in the descriptor, ENABLE_PUSH is 0 against the baseline 1,
        // so the entry is included; HEADER_TABLE_SIZE is 4096 in both, so it is left out.
        Http2Settings defaultHttp2Settings = new Http2Settings();
        for (Map.Entry<Integer, Integer> entry : defaultHttp2Settings.settings.entrySet()) {
            Integer settingValue = getSetting(entry.getKey());
            if (!Objects.equals(settingValue, entry.getValue())) {
                nonDefaultSettings.put(entry.getKey(), settingValue);
            }
        }
        this.serverSettingsFrame = FrameUtil.makeSettingsFrame(nonDefaultSettings);
    }

    /**
     * Stores the value only if it passes the check for its identifier; otherwise it returns a 400
     * result carrying the protocol error code and leaves the previous value in place. Unknown
     * identifiers return OK without being stored, so they are ignored silently.
     */
    ErrorCodeAndMessage setSetting(int id, int value) {
        switch (id) {
        case HEADER_TABLE_SIZE:
        case MAX_CONCURRENT_STREAMS:
        case MAX_HEADER_LIST_SIZE:
            // no limit
            break;
        case ENABLE_PUSH:
            if (value != 0 && value != 1) {
                // PROTOCOL_ERROR
                return new ErrorCodeAndMessage(400, FrameUtil.PROTOCOL_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1852, new Object[]{value}));
            }
            break;
        case INITIAL_WINDOW_SIZE:
            if (value < 0) {
                // FLOW_CONTROL_ERROR
                return new ErrorCodeAndMessage(400, FrameUtil.FLOW_CONTROL_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1853, new Object[]{value}));
            }
            break;
        case MAX_FRAME_SIZE:
            // allowed range: 2^14 <= value <= 2^24 - 1
            if (value < 16384 || value > 16777215) {
                // PROTOCOL_ERROR
                return new ErrorCodeAndMessage(400, FrameUtil.PROTOCOL_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1854, new Object[]{value}));
            }
            break;
        default:
            return ErrorCodeAndMessage.OK;
        }

        settings.put(id, value);
        return ErrorCodeAndMessage.OK;
    }

    /**
     * Returns null for an identifier that was never stored.
     */
    public Integer getSetting(int id) {
        return settings.get(id);
    }

    /**
     * Assigns the client's map reference instead of copying entries, so after this call both
     * objects read and write the same map.
     */
    public void update(Http2Settings clientSettings) {
        settings = clientSettings.settings;
    }

    public byte[] getServerSettingsFrame() {
        return serverSettingsFrame;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HEADER_TABLE_SIZE : ").append(settings.get(HEADER_TABLE_SIZE)).append("\n")
                .append("ENABLE_PUSH : ").append(settings.get(ENABLE_PUSH)).append("\n")
                .append("MAX_CONCURRENT_STREAMS : ").append(settings.get(MAX_CONCURRENT_STREAMS)).append("\n")
                .append("INITIAL_WINDOW_SIZE : ").append(settings.get(INITIAL_WINDOW_SIZE)).append("\n")
                .append("MAX_FRAME_SIZE : ").append(settings.get(MAX_FRAME_SIZE)).append("\n")
                .append("MAX_HEADER_LIST_SIZE : ").append(settings.get(MAX_HEADER_LIST_SIZE)).append("\n");
        return sb.toString();
    }
}
