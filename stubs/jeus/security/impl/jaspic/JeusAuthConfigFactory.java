// Stand-in for the host security service's JASPIC configuration: a factory whose default provider gives each web module the engine's server authentication module.
package jeus.security.impl.jaspic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.ClientAuthConfig;
import javax.security.auth.message.config.RegistrationListener;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;
import javax.security.auth.message.module.ServerAuthModule;

/**
 * Providers are looked up by (layer, application context), falling back to a registration for
 * any context, then for any layer. The provider registered at start answers the "HttpServlet"
 * layer for every context with the engine's module.
 */
public class JeusAuthConfigFactory extends AuthConfigFactory {
    private static final String SERVLET_LAYER = "HttpServlet";
    private static final String WEB_MODULE_SAM = "jeus.servlet.security.jaspic.servlet.WebModuleServerAuthModule";

    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    private static final class Registration implements RegistrationContext {
        final AuthConfigProvider provider;
        final String layer;
        final String appContext;
        final String description;

        Registration(AuthConfigProvider provider, String layer, String appContext, String description) {
            this.provider = provider;
            this.layer = layer;
            this.appContext = appContext;
            this.description = description;
        }

        public String getMessageLayer() {
            return layer;
        }

        public String getAppContext() {
            return appContext;
        }

        public String getDescription() {
            return description;
        }

        public boolean isPersistent() {
            return false;
        }
    }

    public JeusAuthConfigFactory() {
        registerConfigProvider(new WebModuleProvider(), SERVLET_LAYER, null, "web module authentication");
    }

    @Override
    public AuthConfigProvider getConfigProvider(String layer, String appContext, RegistrationListener listener) {
        // The listener argument is ignored in this stub, so a caller is never told when a
        // registration it got a provider from changes or goes away, unlike JASPIC, where the
        // factory keeps the listener for that notice.
        Registration found = find(layer, appContext);
        if (found == null) {
            found = find(null, appContext);
        }
        if (found == null) {
            found = find(layer, null);
        }
        if (found == null) {
            found = find(null, null);
        }
        return found == null ? null : found.provider;
    }

    private Registration find(String layer, String appContext) {
        for (Registration r : registrations.values()) {
            if (Objects.equals(r.layer, layer) && Objects.equals(r.appContext, appContext)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public String registerConfigProvider(String className, Map properties, String layer, String appContext, String description) {
        try {
            // Unlike JASPIC, where a registration made by class name is kept across restarts, this
            // one lives only in this map, and its context reports isPersistent as false.
            Class<?> providerClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            AuthConfigProvider provider = (AuthConfigProvider) providerClass
                    .getConstructor(Map.class, AuthConfigFactory.class).newInstance(properties, null);
            return registerConfigProvider(provider, layer, appContext, description);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new java.lang.SecurityException(e);
        }
    }

    @Override
    public String registerConfigProvider(AuthConfigProvider provider, String layer, String appContext, String description) {
        // A registration replaced here, or one dropped through removeRegistration, notifies no
        // listener, unlike JASPIC, where the listeners of the replaced or removed registration are
        // called.
        Registration old = find(layer, appContext);
        if (old != null) {
            registrations.values().remove(old);
        }
        String id = "registration-" + nextId.incrementAndGet();
        registrations.put(id, new Registration(provider, layer, appContext, description));
        return id;
    }

    @Override
    public boolean removeRegistration(String registrationID) {
        return registrations.remove(registrationID) != null;
    }

    @Override
    public String[] detachListener(RegistrationListener listener, String layer, String appContext) {
        // With no listeners kept, this stub only collects the ids of the matching registrations
        // and detaches nothing.
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Registration> e : registrations.entrySet()) {
            if ((layer == null || layer.equals(e.getValue().layer)) && (appContext == null || appContext.equals(e.getValue().appContext))) {
                ids.add(e.getKey());
            }
        }
        return ids.toArray(new String[0]);
    }

    @Override
    public String[] getRegistrationIDs(AuthConfigProvider provider) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Registration> e : registrations.entrySet()) {
            if (provider == null || provider == e.getValue().provider) {
                ids.add(e.getKey());
            }
        }
        return ids.toArray(new String[0]);
    }

    @Override
    public RegistrationContext getRegistrationContext(String registrationID) {
        return registrations.get(registrationID);
    }

    @Override
    public void refresh() {
        for (Registration r : registrations.values()) {
            r.provider.refresh();
        }
    }

    /** Gives a fresh engine module, initialized with the options the engine passes, per context. */
    private static final class WebModuleProvider implements AuthConfigProvider {
        public ClientAuthConfig getClientAuthConfig(String layer, String appContext, CallbackHandler handler) {
            return null;
        }

        public ServerAuthConfig getServerAuthConfig(final String layer, final String appContext, final CallbackHandler handler) {
            return new ServerAuthConfig() {
                public ServerAuthContext getAuthContext(String authContextID, Subject serviceSubject, Map properties) throws AuthException {
                    final ServerAuthModule module;
                    try {
                        module = (ServerAuthModule) Class.forName(WEB_MODULE_SAM, true, JeusAuthConfigFactory.class.getClassLoader())
                                .getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw (AuthException) new AuthException(WEB_MODULE_SAM).initCause(e);
                    }
                    module.initialize(null, null, handler, properties);
                    return new ServerAuthContext() {
                        public AuthStatus validateRequest(MessageInfo info, Subject client, Subject service) throws AuthException {
                            return module.validateRequest(info, client, service);
                        }

                        public AuthStatus secureResponse(MessageInfo info, Subject service) throws AuthException {
                            return module.secureResponse(info, service);
                        }

                        public void cleanSubject(MessageInfo info, Subject subject) throws AuthException {
                            module.cleanSubject(info, subject);
                        }
                    };
                }

                public String getMessageLayer() {
                    return layer;
                }

                public String getAppContext() {
                    return appContext;
                }

                public String getAuthContextID(MessageInfo messageInfo) {
                    return appContext;
                }

                public void refresh() {
                }

                public boolean isProtected() {
                    return true;
                }
            };
        }

        public void refresh() {
        }
    }
}
