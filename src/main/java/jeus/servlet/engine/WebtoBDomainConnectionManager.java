/*
 * Opens local connections to a WebtoB handler thread instead of TCP connections to a configured
 * address. Where native pipes are supported it connects a WebtoBDomainSocket at the WebtoB path
 * directory plus a zero-padded handler name. Otherwise, and only on Windows, it connects over
 * loopback TCP to a port derived from the IPC base port. Registration reports a domain socket and
 * uses the pipe's byte order, or little-endian for the loopback fallback.
 */
package jeus.servlet.engine;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;

import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.CUtility;
import jeus.util.HostInfo;
import jeus.util.OS;
import jeus.util.io.IOUtil;
import jeus.util.net.JeusNetUtil;
import jeus.util.net.NetworkConstants;
import jeus.util.net.PipeSocket;
import jeus.util.net.PipeSocketImpl;
import jeus.util.net.WebtoBDomainSocket;

public class WebtoBDomainConnectionManager extends WebtoBConnectionManager {

    private static final int DEFAULT_IPC_BASE_PORT = 6666;

    /**
     * Produces names such as "hthd005" for handler id 5.
     */
    private static final DecimalFormat webtobPathFormat = new DecimalFormat("'hthd'000");

    private static String defaultWebtoBPipePath;

    static {
        // Computed once when the class loads: JEUS_WSDIR is preferred over WEBTOBDIR, and
        // /opt/webtob becomes /opt/webtob/path/. An empty JEUS_WSDIR does not fall back to
        // WEBTOBDIR and leaves the path null.
        if (JeusNetUtil.pipeSupported) {
            String webtobHome = PipeSocketImpl.getenv("JEUS_WSDIR");

            if (webtobHome == null) {
                webtobHome = PipeSocketImpl.getenv("WEBTOBDIR");
            }

            if (webtobHome != null && webtobHome.length() > 0) {
                if (webtobHome.endsWith(File.separator)) {
                    defaultWebtoBPipePath = webtobHome + "path" + File.separator;
                }  else {
                    defaultWebtoBPipePath = webtobHome + File.separator + "path" + File.separator;
                }
            } else {
                defaultWebtoBPipePath = null;
            }
        } else {
            defaultWebtoBPipePath = null;
        }
    }

    public WebtoBDomainConnectionManager(
            WebtoBConnector connector,
            WebtoBConnectionDescriptor connectionDescriptor,
            WebtoBConnectionDescriptor backupDescriptor,
            int hthId) {
        super(connector, connectionDescriptor, backupDescriptor, hthId, null);
    }

    /**
     * The descriptor's WebtoB home takes precedence over the environment default; it returns null
     * when it is unset or empty, and getSocket then uses the default path.
     */
    private String getWebtoBPipePath() {
        String webtobHome = connectionDescriptor.getWebtobHome();
        String webtobPathDir;
        if ((webtobHome != null) && (webtobHome.length() > 0)) {
            if (!webtobHome.endsWith(File.separator)) {
                webtobHome = webtobHome + File.separator;
            }
            webtobPathDir = webtobHome + "path" + File.separator;
        } else {
            webtobPathDir = null;
        }

        return webtobPathDir;
    }

    /**
     * Takes the first positive value in this order: descriptor setting, the WEBTOB_IPCBASEPORT
     * environment variable, then 6666. An unparsable variable is logged and skipped.
     */
    private int getIpcBasePort() {
        int webtobIpcbaseport = connectionDescriptor.getWebtobIpcbasePort();
        if (webtobIpcbaseport > 0) {
            return webtobIpcbaseport;
        }

        String ipcBasePortStr = CUtility.getenv("WEBTOB_IPCBASEPORT");
        if (ipcBasePortStr != null) {
            try {
                webtobIpcbaseport = Integer.parseInt(ipcBasePortStr);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1011_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1011_LEVEL, JeusMessage_WebContainer0._1011, ipcBasePortStr);
                }
            }
        }

        if (webtobIpcbaseport > 0) {
            return webtobIpcbaseport;
        }

        return DEFAULT_IPC_BASE_PORT;
    }

    @Override
    public Socket getSocket(int hthId, HostInfo hostInfo, boolean hasShutdownReason, int timeout) {
        Socket socket = null;
        String socketString = null;

        try {
            if (JeusNetUtil.pipeSupported) {
                String webtoBPipePath = getWebtoBPipePath();
                if (webtoBPipePath == null) {
                    webtoBPipePath = defaultWebtoBPipePath;
                }

                if (webtoBPipePath != null) {
                    String path;
                    // DecimalFormat is not thread-safe, so the shared static instance is used
                    // under its own lock.
                    synchronized (webtobPathFormat) {
                        path = webtobPathFormat.format(hthId);
                    }
                    String domainPath = webtoBPipePath + path;

                    socket = new WebtoBDomainSocket(domainPath, hthPort, hthId);
                    socketString = socket.toString();
                    ((WebtoBDomainSocket) socket).connect(true);

                    return socket;
                }
            } else {
                int ipcBasePort = getIpcBasePort();
                if (OS.isWindows() && ipcBasePort > 0) {
                    // windows case
                    int port = ipcBasePort + 4 + hthId;
                    socket = new Socket();
                    InetSocketAddress socketAddress =
                            new InetSocketAddress(NetworkConstants.LOCAL_LOOPBACK_ADDRESS, port);
                    socketString = socketAddress.toString();
                    socket.connect(socketAddress, timeout);
                    return socket;
                }
            }
        } catch (IOException e) {
            // Closes a socket created before the failure so it is not left open.
            IOUtil.closeSilently(socket);
            if (logger.isLoggable(JeusMessage_WebContainer2._3347_LEVEL)) {
                logger.log(
                    JeusMessage_WebContainer2._3347_LEVEL, JeusMessage_WebContainer2._3347,
                    socketString, e.toString() );
                return null;
            }
        }

        return null;
    }

    @Override
    protected boolean isDomainSocket() {
        return true;
    }

    /**
     * Pipe connections use the native pipe's byte order; the loopback fallback always registers as
     * little-endian.
     */
    @Override
    protected boolean isLittleEndian() {
        if (JeusNetUtil.pipeSupported) {
            return !PipeSocket.BIG_ENDIAN;
        } else {
            return true;
        }
    }
}
