/*
 * Decides whether a peer address may connect: check returns normally to allow it and throws
 * NotAllowedAddressException to refuse it. It first tries the textual address as an exact entry.
 * It then tries wildcard patterns built from the first three bytes, going from the narrowest
 * pattern to the widest.
 */
package jeus.servlet.engine;

import java.net.InetAddress;
import java.util.List;

import jeus.servlet.exception.NotAllowedAddressException;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class AccessControl {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(AccessControl.class.getName());
    private final boolean enable;
    private final List<String> allowedServers;

    /**
     * The list is kept as given. Its entries are exact address strings or patterns ending in ".*"
     * segments.
     */
    public AccessControl(boolean enable, List<String> allowedServers) {
        this.enable = enable;
        this.allowedServers = allowedServers;
    }

    /**
     * A disabled checker, or a null or empty list, lets every address through.
     */
    public void check(InetAddress inetAddress) throws NotAllowedAddressException {
        if (!enable) {
            return;
        }

        // Allow null list.
        if (allowedServers == null || allowedServers.isEmpty()) {
            return;
        }

        // checking without hostname.
        String addr = inetAddress.getHostAddress();
        if (allowedServers.contains(addr)) {
            return;
        }

        byte elements[] = inetAddress.getAddress();
        // Java bytes are signed, so 256 is added to negative values to get the unsigned octet; for
        // example, byte -64 becomes 192.
        int el1 = elements[0] < 0 ? 256 + elements[0] : elements[0];
        int el2 = elements[1] < 0 ? 256 + elements[1] : elements[1];
        int el3 = elements[2] < 0 ? 256 + elements[2] : elements[2];

        // class C
        String part1 = String.valueOf(el1);
        String part2 = String.valueOf(el2);
        String part3 = String.valueOf(el3);
        StringBuilder netAddr = new StringBuilder(part1);
        netAddr.append(".").append(part2).append(".").append(part3).append(".*");
        if (allowedServers.contains(netAddr.toString())) {
            return;
        }

        // class B
        netAddr.setLength(0);
        netAddr.append(part1).append(".").append(part2).append(".*.*");
        if (allowedServers.contains(netAddr.toString())) {
            return;
        }

        // class A
        netAddr.setLength(0);
        netAddr.append(part1).append(".*.*.*");
        if (allowedServers.contains(netAddr.toString())) {
            return;
        }

        // The refusal is logged before the exception is thrown, and both messages carry the
        // textual address.
        if (logger.isLoggable(JeusMessage_WebContainer2._3327_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3327_LEVEL, JeusMessage_WebContainer2._3327, addr);
        }

        String message = JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3984, new Object[]{addr});
        throw new NotAllowedAddressException(message);
    }
}
