/*
 * Parses the header block of an HTTP request, one byte at a time, with a state machine in
 * process(). Each call consumes bytes from the given Buffer until the blank line that ends the
 * headers is seen or the buffer runs out, so a header block split across several reads is
 * assembled over several calls. Names and values are copied into one growing byte array, and each
 * value is handed to the header map as a slice of it. On the terminating blank line the map is
 * returned as an ok result and the reader resets itself for the next request; otherwise an
 * underflow result asks for more input.
 */
package jeus.servlet.http;

import java.util.List;

import jeus.io.buffer.Buffer;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ByteString;
import jeus.servlet.util.ParseResult;
import jeus.servlet.util.StringUtil;
import jeus.util.message.JeusMessageBundles;

public class HeaderReader {
    private static final int DEFAULT_HEADER_BUFFER_SIZE = 512;

    /**
     * Supplies the size and count limits and the choice of whether folded continuation lines
     * extend the previous value or start a new name.
     */
    private HttpParsingPolicy policy;
    private State state;
    /**
     * Remembers the state before a CR so that the following LF can tell an empty line (end of
     * headers) from the end of an ordinary header line.
     */
    private State prevState;
    /**
     * Holds every name and value byte of the whole header block; pos is the next free index and is
     * only rewound by reset().
     */
    private byte[] buf;
    private int pos;
    /**
     * Start index in buf of the name or value being collected, or -1 when none is open.
     */
    private int mark = -1;
    private String latestName;

    /**
     * Counts every byte consumed since the last reset, including CR, LF, colons and skipped
     * whitespace, so the size limit applies to the whole header block rather than to one line.
     */
    private int headerLineSize = 0;
    private CaseInsensitiveHeaderNameMap<ByteString> headerMap;

    private enum State {
        NAME,
        VALUE,
        MULTILINE_VALUE,
        LINE_START,
        IGNORE_LINE,
        CR,
        LF,
        WS,
        WS_BEFORE_COLON,
        WS_AFTER_COLON,
        END
    }

    public HeaderReader(HttpParsingPolicy policy) {
        this.policy = policy;

        state = prevState = State.LINE_START;
        headerMap = new CaseInsensitiveHeaderNameMap<>();
        buf = new byte[DEFAULT_HEADER_BUFFER_SIZE];
    }

    public ParseResult process(Buffer buffer) {
        // Stops at END so that bytes after the blank line, such as the body, stay in the buffer
        // for the caller.
        while (buffer.hasRemaining() && state != State.END) {
            byte b = buffer.get();
            headerLineSize++;
            switch (state) {
                case LINE_START:
                    // A CR or LF at the start of a line is the empty line that ends the header
                    // block; prevState is set to LINE_START so that the LF state finishes with
                    // END.
                    if (b == '\r') {
                        prevState = state;
                        state = State.LF;
                    } else if (b == '\n') {
                        state = State.END;
                    } else if (b == ' ' || b == '\t') { // line continuation
                        prevState = state;
                        state = State.WS;
                    } else if (b == ':') { // we will ignore this line.
                        state = State.IGNORE_LINE;
                    } else {
                        state = State.NAME;
                        mark = pos;
                        put(b);
                    }
                    break;
                case WS:
                    if (b == ' ' || b == '\t') {
                        // ignore
                    } else if (b == ':') { // we will ignore this line.
                        state = State.IGNORE_LINE;
                    } else {
                        mark = pos;
                        if (policy.ignoreMultilineHeader()) {
                            state = State.NAME;
                        } else {
                            state = State.MULTILINE_VALUE;
                        }
                        put(b);
                    }
                    break;
                // Whitespace was seen after a name; only further whitespace or a colon is
                // accepted, and anything else discards the line, so "Host x: y" is dropped.
                case WS_BEFORE_COLON:
                    if (b == ' ' || b == '\t') {
                        // ignore
                    } else if (b == ':') {
                        state = State.WS_AFTER_COLON;
                    } else {
                        state = State.IGNORE_LINE;
                    }
                    break;
                case WS_AFTER_COLON:
                    if (b == ' ' || b == '\t') {
                        // ignore
                    } else if (b == '\r' || b == '\n') {
                        state = b == '\r' ? State.LF : State.LINE_START;
                        mark = pos;
                        putHeader(latestName);
                        mark = -1;
                    } else {
                        state = State.VALUE;
                        mark = pos;
                        put(b);
                    }
                    break;
                case NAME:
                    // The name is the bytes from mark up to the colon or first whitespace; setting
                    // prevState to NAME makes later CR LF pairs on this line return to LINE_START
                    // instead of ending the block.
                    if (b == ':' || b == ' ' || b == '\t') {
                        prevState = state;
                        if (b == ':') {
                            state = State.WS_AFTER_COLON;
                        } else {
                            state = State.WS_BEFORE_COLON;
                        }

                        latestName = StringUtil.byteArrayToString(buf, mark, pos - mark);
                        mark = -1;
                    } else if (b == '\r') {
                        prevState = state;
                        state = State.LF;
                    } else if (b == '\n') {
                        state = State.LINE_START;
                    } else {
                        put(b);
                    }
                    break;
                case VALUE:
                    // The value ends at CR or LF and keeps any trailing spaces; prevState still
                    // holds NAME from the colon, so the LF that follows leads back to LINE_START.
                    if (b == '\r') {
                        state = State.LF;
                        putHeader(latestName);
                        mark = -1;
                    } else if (b == '\n') {
                        prevState = state;
                        state = State.LINE_START;
                        putHeader(latestName);
                        mark = -1;
                    } else {
                        put(b);
                    }
                    break;
                case MULTILINE_VALUE:
                    if (b == '\r') {
                        prevState = state;
                        state = State.LF;
                        // The continuation bytes are appended straight after the previous value;
                        // the leading whitespace was skipped in WS, and this code inserts no
                        // separator, so "X: a" followed by "  b" becomes "ab".
                        addMultilineValue(latestName);
                        mark = -1;
                    } else if (b == '\n') {
                        prevState = state;
                        state = State.LINE_START;
                        addMultilineValue(latestName);
                        mark = -1;
                    } else {
                        put(b);
                    }
                    break;
                // After a CR only an LF may follow; any other byte rejects the request with status
                // 400.
                case LF:
                    if (b == '\n') {
                        if (prevState == State.LINE_START) {
                            state = State.END;
                        } else {
                            state = State.LINE_START;
                        }
                    } else {
                        throw new HeaderReaderException(null, 400);
                    }
                    break;
                case IGNORE_LINE:
                    if (b == '\n') {
                        state = State.LINE_START;
                    }
                    break;
                default:
                    break;
            }
        }

        if (state == State.END) {
            ParseResult ok = ParseResult.ok(headerMap);
            reset();
            return ok;
        } else {
            // The ParseResult is returned with a value of 0; the bytes read so far are kept in buf
            // and state, and parsing resumes with the next call.
            return ParseResult.underflow(0);
        }
    }

    /**
     * Starts a new header map rather than clearing the old one, because the previous map was
     * handed out in the ok result.
     */
    protected void reset() {
        state = prevState = State.LINE_START;
        headerMap = new CaseInsensitiveHeaderNameMap<>();
        resetBuffer();
    }

    private void putHeader(String name) {
        // A limit of zero or less turns the size check off; the check uses the running byte count,
        // so a 900-byte block fails a limit of 800 at the first value stored after byte 800.
        if (policy.maxHeaderSize() > 0 && headerLineSize > policy.maxHeaderSize()) {
            throw new HeaderReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3803,
                    new Object[]{Integer.valueOf(headerLineSize), Integer.valueOf(policy.maxHeaderSize())}),
                    400);
        } else {
            ByteString headerValue = new ByteString();
            headerValue.setBytes(buf, mark, pos - mark);
            headerMap.put(name, headerValue);
        }

        // This check runs after the value is added, so the map may hold one entry over the limit
        // at the moment the exception is thrown.
        if (policy.maxHeaderCount() > 0 && headerMap.size() > policy.maxHeaderCount()) {
            throw new HeaderReaderException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3801,
                            new Object[]{Integer.valueOf(policy.maxHeaderCount())}),
                    400);
        }
    }

    private void addMultilineValue(String name) {
        // A continuation line before any header, or for a name that has no stored value, is
        // dropped without error.
        if (name == null) {
            return;
        }
        List<ByteString> list = headerMap.get(name);
        if (list == null || list.isEmpty()) {
            return;
        }
        ByteString headerValue = list.get(list.size() - 1);
        headerValue.append(buf, mark, pos - mark);
    }

    private void put(byte b) {
        // Doubling keeps appends amortised constant: 512 bytes grow to 1024, then 2048, checking
        // the size limit at each growth.
        if (pos == buf.length) {
            expandBuffer();
        }

        buf[pos++] = b;
    }

    private void resetBuffer() {
        pos = 0;
        mark = -1;
        buf = new byte[DEFAULT_HEADER_BUFFER_SIZE];
        headerLineSize = 0;
    }

    private void expandBuffer() {
        // This is the same check as in putHeader, so one long value fails once the array has to
        // grow, before its line ends.
        if (policy.maxHeaderSize() > 0 && headerLineSize > policy.maxHeaderSize()) {
            throw new HeaderReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3803,
                    new Object[]{Integer.valueOf(headerLineSize), Integer.valueOf(policy.maxHeaderSize())}),
                    400);
        }
        byte[] newBuffer = new byte[buf.length * 2];
        System.arraycopy(buf, 0, newBuffer, 0, pos);
        buf = newBuffer;
    }
}
