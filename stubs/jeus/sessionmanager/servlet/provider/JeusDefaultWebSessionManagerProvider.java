// Stand-in for the host's default web session manager provider: stand-alone, in-memory managers.
package jeus.sessionmanager.servlet.provider;

import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.WebSessionManagerServiceProvider;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;

/** Distributed managers are not available: asked for one, the factory gives null. */
public class JeusDefaultWebSessionManagerProvider implements WebSessionManagerServiceProvider {
    /** Managers by name, with the modules (servlet contexts) using each: modules sharing sessions use one name. */
    private static final Map<String, Entry> managers = new ConcurrentHashMap<>();

    private static final class Entry {
        final StandAloneWebSessionManager manager;
        final Set<ServletContext> users = new HashSet<>();

        Entry(StandAloneWebSessionManager manager) {
            this.manager = manager;
        }
    }

    public WebSessionManagerFactory createSessionManagerFactory() {
        return new Factory();
    }

    public ServletContextConfig createServletContextConfig(StickyRouter router, ServletContext context, List<EventListener> listeners) {
        return new ServletContextConfig(router, context, listeners);
    }

    /** Remembers the module it made a manager for, so that destroying releases that module's use. */
    private static final class Factory implements WebSessionManagerFactory {
        private final Map<String, ServletContext> madeFor = new ConcurrentHashMap<>();

        public WebSessionManager createWebSessionManager(String name, ServletContextConfig config, SessionManagerType type) {
            if (type != SessionManagerType.STAND_ALONE) {
                return null;
            }
            synchronized (managers) {
                Entry entry = managers.computeIfAbsent(name, n -> new Entry(new StandAloneWebSessionManager(n, config)));
                entry.users.add(config.getServletContext());
                madeFor.put(name, config.getServletContext());
                return entry.manager;
            }
        }

        public boolean destroySessionManager(String name) {
            Entry entry;
            synchronized (managers) {
                entry = managers.get(name);
                ServletContext user = madeFor.remove(name);
                if (entry == null || user == null) {
                    return false;
                }
                entry.users.remove(user);
                if (!entry.users.isEmpty()) {
                    return false;
                }
                managers.remove(name);
            }
            // ended outside the lock, as destruction listeners may take long
            entry.manager.destroy();
            return true;
        }
    }
}
