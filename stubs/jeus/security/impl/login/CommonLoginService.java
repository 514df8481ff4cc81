// Stand-in for the host security service's login service.
package jeus.security.impl.login;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;

public final class CommonLoginService {
    private CommonLoginService() {
    }

    /** Makes an already authenticated subject the thread's current subject. */
    public static void pushSubject(Subject subject) {
        SecurityCommonService.assotiateSubjectWithThread(subject);
    }
}
