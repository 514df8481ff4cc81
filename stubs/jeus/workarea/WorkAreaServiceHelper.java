// Stand-in for the host's work area service: per-thread user context properties.
package jeus.workarea;

import java.util.HashMap;
import java.util.Map;

public final class WorkAreaServiceHelper {
    private static final ThreadLocal<Map<String, Object>> userWorkArea = ThreadLocal.withInitial(HashMap::new);

    private WorkAreaServiceHelper() {
    }

    /** Drops what the finished request left in the thread's user work area. */
    public static void clearUserWorkArea() {
        userWorkArea.remove();
    }
}
