/*
 * Reads one protocol message from a socket by feeding bytes to a version-specific reader: version
 * 1 gets a reader with the long-type option, and any other version gets the second reader. Config
 * is built with create and adjusted with the policy and longType setters before the processor is
 * constructed; longType defaults to true.
 */
package jeus.servlet.webtob;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.util.ParseResult;
import jeus.servlet.webtob.v1.WJPV1MessageReader;
import jeus.servlet.webtob.v2.WJPV2MessageReader;
import jeus.util.io.IOUtil;

public class WJPMessageProcessor {
    private WJPMessageReader reader;

    public static class Config {
        final int version;

        boolean longType = true;

        WebtoBParsingPolicy policy;

        private Config(int version) {
            this.version = version;
        }

        public static Config create(int version) {
            return new Config(version);
        }

        public void httpParsingPolicy(WebtoBParsingPolicy policy) {
            this.policy = policy;
        }

        public void longType(boolean longType) {
            this.longType = longType;
        }
    }

    public WJPMessageProcessor(Config config) {
        if (config.version == 1) {
            reader = new WJPV1MessageReader(config.policy, config.longType);
        } else {
            reader = new WJPV2MessageReader(config.policy);
        }
    }

    public Object process(ServletSocket socket) {
        // Starts with an empty buffer so that the reader reports how many bytes it needs first.
        Buffer buffer = Buffer.EMPTY_BUFFER;
        int underflow = 0;
        while (true) {
            try {
                final ParseResult result = reader.process(buffer);
                if (result.getResult() == ParseResult.Result.UNDERFLOW) {
                    // read the missing bytes from the socket and parse again
                    underflow = result.getValue();

                    // Each underflow reads exactly the reported number of bytes into a new buffer.
                    // A short read at end of stream, or an IOException, returns null instead of a
                    // message.
                    final byte[] buf = new byte[underflow];
                    if (IOUtil.readFully(socket.getInputStream(), buf) < underflow) {
                        return null;
                    }
                    buffer = Buffer.wrap(buf);
                } else {
                    return result.getMessage();
                }
            } catch (IOException ex) {
                return null;
            }
        }
    }
}
