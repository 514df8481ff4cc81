package jeus.servlet.valve;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.WebServletRequest;
import jeus.servlet.exception.NotAllowedAddressException;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.RequestUtil;
import jeus.util.HostInfo;
import jeus.util.LicenseUtil;
import jeus.util.Runner;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * The basic ValveBase of the Web Container in the Pipeline.
 * <p/>
 * Implements:
 * <ul>
 * <li>checks the number of distinct clients against the licensed number</li>
 * <li>delegates the request processing to the VirtualHost pipeline
 * ValveBase's.</li>
 * </ul>
 */
public class WebContainerBasicValve extends ValveBase {

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.valve");

    private static final String FORWARDED_HEADER_NAME = "Forwarded";
    private static final String X_FORWARDED_FOR_HEADER_NAME = "X-Forwarded-For";

    /**
     * Map to keep track on distinct clients connected to Web Container.
     * The maximum number of distinct clients is limited by the licensed
     * client number.
     */
    private final Map<String, String> clientInfos = new HashMap<String, String>();

    private int licensedClientNum;

    private int licType;

    public void init() {
        setLicensedClientNum();
    }

    public void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        boolean consider = false;
        try {
            if (request instanceof WebServletRequest) {
                consider = true;
            } else {
                consider = false;
            }
            checkAllowedClientCounts(request, consider);
        } catch (NotAllowedAddressException e) {
            throw new NotAllowedAddressException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer0._1806));
        }
        HttpServletRequestImpl httpRequest = (HttpServletRequestImpl) request;
        Valve first;
        try {
            first = httpRequest.getContext().getVirtualHost().getPipeline().getFirst();
        } catch (NullPointerException e) {
            throw new FileNotFoundException();
        }
        first.invoke(request, response);
    }

    private void setLicensedClientNum() {
        licType = LicenseUtil.getLicenseType();
        // only these license types limit the number of clients
        if (licType == 4 || licType == 5) {
            licensedClientNum = Runner.getNumOfLicensedClient();
            if (licensedClientNum < 0) {
                throw new IllegalStateException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1027));
            }
        }
    }

    /**
     * Checks that the client of the request is within the licensed client count.
     *
     * @param request the request
     * @param considerForwardedHeader whether to take the client address from forwarded headers
     * @throws NotAllowedAddressException if the licensed client count is exceeded
     */
    public void checkAllowedClientCounts(HttpServletRequest request, boolean considerForwardedHeader) throws NotAllowedAddressException {
        if (licensedClientNum != 0) {
            String clientAddr = null;

            if (considerForwardedHeader) {
                try {
                    String forwarded = request.getHeader(FORWARDED_HEADER_NAME);
                    if (forwarded == null) {
                        String xForwardedFor = request.getHeader(X_FORWARDED_FOR_HEADER_NAME);
                        if (xForwardedFor != null) {
                            HostInfo info = RequestUtil.parseXForwardedForHeader(xForwardedFor);
                            if (info != null) {
                                clientAddr = info.getHostname();
                            }
                        }
                    } else {
                        HostInfo info = RequestUtil.parseForwardedHeader(forwarded);
                        clientAddr = info.getHostname();
                    }
                } catch (Exception ignored) {
                }
            }
            if (clientAddr == null) {
                clientAddr = request.getRemoteAddr();
            }
            if (!checkAllowedClientCounts(clientAddr)) {
                throw new NotAllowedAddressException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1806));
            }
        }
    }

    private boolean checkAllowedClientCounts(String clientAddr) {
        if (licensedClientNum == 0) {
            return true;
        }
        synchronized (clientInfos) {
            if (!clientInfos.containsKey(clientAddr)) {
                int num = clientInfos.size();
                if (num == licensedClientNum) {
                    if (logger.isLoggable(JeusMessage_WebContainer0._1805_LEVEL)) {
                        logger.log(JeusMessage_WebContainer0._1805_LEVEL,
                                JeusMessage_WebContainer0._1805, licensedClientNum);
                    }
                    return false;
                }
                clientInfos.put(clientAddr, clientAddr);
            }
            return true;
        }
    }
}
