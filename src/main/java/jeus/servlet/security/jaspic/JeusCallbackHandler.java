/*
 * Handles the callbacks that a JASPIC server auth module sends back to the container. handle walks
 * the array in order and acts on each callback by its type. A password validation logs the caller
 * into the security domain of the web context bound to the current thread. Caller and group
 * callbacks add principals to the subject the callback carries. Any other type stops the loop with
 * UnsupportedCallbackException, and callbacks earlier in the array have already been applied by
 * then.
 */
package jeus.servlet.security.jaspic;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.message.callback.CallerPrincipalCallback;
import javax.security.auth.message.callback.GroupPrincipalCallback;
import javax.security.auth.message.callback.PasswordValidationCallback;

import jeus.security.base.SecurityCommonService;
import jeus.security.container.web.ServletSecurity;
import jeus.security.resource.PrincipalImpl;
import jeus.servlet.engine.Context;
import jeus.servlet.loader.WebAppContextSwitch;

/**
 * Container callback handler given to JASPIC server auth modules. It validates a user name and
 * password against the security domain of the current web context and records the caller and
 * group principals the module reports in the client subject.
 */
public class JeusCallbackHandler implements CallbackHandler {

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordValidationCallback) {
                validatePassword((PasswordValidationCallback) callback);
            } else if (callback instanceof CallerPrincipalCallback) {
                CallerPrincipalCallback cpc = (CallerPrincipalCallback) callback;
                Principal principal = cpc.getPrincipal();
                // A caller callback may carry a name instead of a principal, so the name is
                // wrapped in a PrincipalImpl; when both are null, nothing is added.
                if (principal == null && cpc.getName() != null) {
                    principal = new PrincipalImpl(cpc.getName());
                }
                if (principal != null && cpc.getSubject() != null) {
                    cpc.getSubject().getPrincipals().add(principal);
                }
            } else if (callback instanceof GroupPrincipalCallback) {
                GroupPrincipalCallback gpc = (GroupPrincipalCallback) callback;
                Subject subject = gpc.getSubject();
                // Each group name becomes its own PrincipalImpl; a null subject or a null group
                // array leaves the subject as it was.
                if (subject != null && gpc.getGroups() != null) {
                    for (String group : gpc.getGroups()) {
                        subject.getPrincipals().add(new PrincipalImpl(group));
                    }
                }
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private void validatePassword(PasswordValidationCallback pvc) {
        // The security domain comes from the web context current on this thread; with no context,
        // null is passed as the domain.
        Context context = WebAppContextSwitch.getCurrentWebContext();
        String password = pvc.getPassword() == null ? null : new String(pvc.getPassword());
        try {
            ServletSecurity.loginServletCaller(context == null ? null : context.getSecurityDomain(),
                    pvc.getUsername(), password);
            // After a successful login, the principal of the current subject is taken as the
            // caller and added to the callback's subject.
            Principal principal = SecurityCommonService.getCurrentSubject().getPrincipal();
            if (pvc.getSubject() != null) {
                pvc.getSubject().getPrincipals().add(principal);
            }
            pvc.setResult(true);
        } catch (Exception e) {
            pvc.setResult(false);
        } finally {
            // The password is cleared on both success and failure.
            pvc.clearPassword();
        }
    }
}
