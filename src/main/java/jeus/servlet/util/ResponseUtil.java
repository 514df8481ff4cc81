package jeus.servlet.util;

import java.util.Date;

/**
 * Helpers of the responses the listeners write themselves.
 */
public final class ResponseUtil {

    private ResponseUtil() {
    }

    /**
     * The current time as an HTTP Date header value.
     */
    public static String getCurrentDateString() {
        return TimeUtil.HEADERFORMAT.get().format(new Date());
    }
}
