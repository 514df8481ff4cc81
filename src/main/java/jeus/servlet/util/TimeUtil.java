package jeus.servlet.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP date formats. SimpleDateFormat is not thread safe, so each thread has its own instances.
 */
public final class TimeUtil {

    /** RFC 1123 date of HTTP headers: "Sun, 06 Nov 1994 08:49:37 GMT". */
    public static final ThreadLocal<SimpleDateFormat> HEADERFORMAT = format("EEE, dd MMM yyyy HH:mm:ss zzz");

    /** Cookie Expires date of the original cookie format: "Sun, 06-Nov-1994 08:49:37 GMT". */
    public static final ThreadLocal<SimpleDateFormat> LEGACYFORMAT = format("EEE, dd-MMM-yyyy HH:mm:ss zzz");

    /** An Expires date long past, which makes the client drop a cookie at once. */
    public static final String DUMMY_DATE = "Thu, 01-Jan-1970 00:00:10 GMT";

    /** The formats a date header may come in: RFC 1123, RFC 850 and ANSI C asctime. */
    private static final ThreadLocal<SimpleDateFormat[]> INPUT_FORMATS = ThreadLocal.withInitial(() -> new SimpleDateFormat[] {
            HEADERFORMAT.get(), newFormat("EEEE, dd-MMM-yy HH:mm:ss zzz"), newFormat("EEE MMM d HH:mm:ss yyyy") });

    private TimeUtil() {
    }

    private static ThreadLocal<SimpleDateFormat> format(String pattern) {
        return ThreadLocal.withInitial(() -> newFormat(pattern));
    }

    private static SimpleDateFormat newFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * The time in milliseconds of an HTTP date in any of its three formats, or -1 when it is none.
     */
    public static long getDateLong(String value) {
        if (value == null) {
            return -1;
        }
        String trimmed = value.trim();
        for (SimpleDateFormat format : INPUT_FORMATS.get()) {
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date.getTime();
            }
        }
        return -1;
    }
}
