// Stand-in for the host's stand-alone web session manager: sessions in memory, expired by a reaper thread and on access.
package jeus.sessionmanager.servlet.provider;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import jeus.sessionmanager.Router;
import jeus.sessionmanager.SessionActivationListener;
import jeus.sessionmanager.SessionIdListener;
import jeus.sessionmanager.SessionListener;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.util.SerializedObjectTable;

/**
 * Sessions are keyed by their id without routing suffix, so a requested id is found whatever
 * server its suffix names. Reloading a module keeps its sessions when asked: their serializable
 * attributes are passivated to bytes and read back through the module's new class loader.
 */
public class StandAloneWebSessionManager implements WebSessionManager {
    private static final Logger logger = Logger.getLogger("jeus.sessionmanager");
    private static final long REAPER_PERIOD_SECONDS = 5;
    private static final char[] ID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final int ID_LENGTH = 32;
    private static final SecureRandom random = new SecureRandom();
    private static final Set<StandAloneWebSessionManager> started = ConcurrentHashMap.newKeySet();
    private static ScheduledExecutorService reaper;

    private final Map<String, StandAloneWebSession> sessions = new ConcurrentHashMap<>();
    private final Map<StandAloneWebSession, SerializedObjectTable> passivated = new ConcurrentHashMap<>();
    /** Sessions read back after a reload, to be told of their activation on start. */
    private final Set<StandAloneWebSession> activationPending = ConcurrentHashMap.newKeySet();
    private volatile String name;
    private volatile boolean shared;
    private volatile ServletContextConfig config;
    private volatile int maxInactiveInterval = Integer.MAX_VALUE;
    private volatile long passivationTimeout;
    private volatile long readTimeout;
    private volatile long connectTimeout;

    StandAloneWebSessionManager(String name, ServletContextConfig config) {
        this.name = name;
        this.config = config;
    }

    // ----- life cycle

    public void setName(String name) {
        this.name = name;
    }

    public void setSharedSessionManager(boolean shared) {
        this.shared = shared;
    }

    /** Sessions of the configuration's module move to it (a reloaded module brings a new one). */
    public void setSessionConfig(ServletContextConfig config) {
        this.config = config;
        for (StandAloneWebSession s : sessions.values()) {
            ServletContextConfig old = s.getConfig();
            if (old == null || old.getServletContext() == config.getServletContext()) {
                s.setServletContextConfig(config);
            }
        }
    }

    /** Joins the reaper; sessions kept over a reload are told they are active again. */
    public void start() {
        synchronized (StandAloneWebSessionManager.class) {
            if (reaper == null) {
                reaper = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "SessionReaper");
                    t.setDaemon(true);
                    return t;
                });
                reaper.scheduleWithFixedDelay(() -> {
                    long now = System.currentTimeMillis();
                    for (StandAloneWebSessionManager m : started) {
                        m.scavenge(now);
                    }
                }, REAPER_PERIOD_SECONDS, REAPER_PERIOD_SECONDS, TimeUnit.SECONDS);
            }
        }
        started.add(this);
        for (StandAloneWebSession s : activationPending) {
            activation(s, true);
        }
        activationPending.clear();
    }

    /** Leaves the reaper and ends every session. */
    void destroy() {
        started.remove(this);
        for (StandAloneWebSession s : new ArrayList<>(sessions.values())) {
            expire(s);
        }
        passivated.clear();
        activationPending.clear();
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public void setMaxInactiveInterval(int seconds) {
        maxInactiveInterval = seconds;
    }

    // ----- sessions

    public WebSession getSession(String id) {
        return getSession(id, false);
    }

    public WebSession getSession(String id, boolean access) {
        StandAloneWebSession s = id == null ? null : sessions.get(key(id));
        if (s == null || !s.validate()) {
            return null;
        }
        if (access) {
            s.access();
        }
        return s;
    }

    public WebSession createSession() {
        return create(null, -1, null);
    }

    public WebSession createSession(String id) {
        StandAloneWebSession existing = sessions.get(key(id));
        if (existing != null && existing.validate()) {
            return existing;
        }
        return create(id, -1, null);
    }

    public WebSession createIndexedSession(int position, String applicationIndex) {
        return create(null, position, applicationIndex);
    }

    /** The creating request is using the session, so it counts as accessed until that request ends. */
    private StandAloneWebSession create(String id, int position, String applicationIndex) {
        StandAloneWebSession s;
        if (id != null) {
            s = new StandAloneWebSession(this, key(id), id, position, applicationIndex, config, defaultInterval());
            sessions.put(s.key, s);
        } else {
            String key;
            do {
                key = newKey(position, applicationIndex);
                s = new StandAloneWebSession(this, key, route(key), position, applicationIndex, config, defaultInterval());
            } while (sessions.putIfAbsent(key, s) != null);
        }
        s.access();
        SessionListener listener = s.getConfig() == null ? null : s.getConfig().getPostCreationListenerSupport();
        if (listener != null) {
            listener.notifySessionCreation(s);
        }
        return s;
    }

    private int defaultInterval() {
        int interval = maxInactiveInterval;
        return interval == Integer.MAX_VALUE ? 0 : interval;
    }

    public String changeSessionId(WebSession session) {
        StandAloneWebSession s = (StandAloneWebSession) session;
        String oldId = s.id;
        String key;
        do {
            key = newKey(s.indexPosition, s.applicationIndex);
        } while (sessions.putIfAbsent(key, s) != null);
        sessions.remove(s.key, s);
        s.key = key;
        s.id = route(key);
        SessionIdListener listener = s.getConfig() == null ? null : s.getConfig().getSessionIdListenerSupport();
        if (listener != null) {
            listener.notifySessionIdChanged(new HttpSessionEvent(s), oldId);
        }
        return s.id;
    }

    public String rerouteCookie(String requestedId) {
        Router router = router();
        return router == null || !router.isStickyRoutingEnabled() ? null : router.rerouteCookie(requestedId);
    }

    /** Sessions live in this server's memory only, so there is nothing to store. */
    public void updateSession(WebSession session, boolean force) {
    }

    /** Listeners hear of the destruction first; then the attributes are removed and unbound. */
    void expire(StandAloneWebSession s) {
        if (!s.startExpiring()) {
            return;
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        ServletContext context = s.getServletContext();
        try {
            if (context != null && context.getClassLoader() != null) {
                thread.setContextClassLoader(context.getClassLoader());
            }
            SessionListener listener = s.getConfig() == null ? null : s.getConfig().getPreDestructionListenerSupport();
            if (listener != null) {
                listener.notifySessionDestruction(s);
            }
        } finally {
            sessions.remove(s.key, s);
            s.setValid(false);
            try {
                for (String attribute : new ArrayList<>(s.attributes().keySet())) {
                    s.removeAttributeInternal(attribute);
                }
            } finally {
                thread.setContextClassLoader(previous);
            }
        }
    }

    public void scavenge(long now) {
        for (StandAloneWebSession s : sessions.values()) {
            if (s.isTimedOut(now)) {
                try {
                    expire(s);
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, e.toString(), e);
                }
            }
        }
    }

    // ----- reload

    public void prepareReloadPersist(boolean enabled) {
        for (StandAloneWebSession s : new ArrayList<>(sessions.values())) {
            if (!enabled) {
                expire(s);
                continue;
            }
            activation(s, false);
            SerializedObjectTable table = SerializedObjectTable.getSerializedObjectTable(true);
            table.serialize(s.attributes());
            s.attributes().clear();
            passivated.put(s, table);
        }
    }

    public void performReloadPersist() {
        for (Map.Entry<StandAloneWebSession, SerializedObjectTable> e : passivated.entrySet()) {
            StandAloneWebSession s = e.getKey();
            ServletContext context = s.getServletContext();
            ClassLoader loader = context != null && context.getClassLoader() != null ? context.getClassLoader()
                    : Thread.currentThread().getContextClassLoader();
            e.getValue().deserialize(s.attributes(), loader);
            activationPending.add(s);
        }
        passivated.clear();
    }

    /** Tells the module's listeners of passivation or activation (the engine's own one tells the attribute values). */
    private void activation(StandAloneWebSession s, boolean activate) {
        ServletContextConfig c = s.getConfig();
        SessionActivationListener listener = c == null ? null
                : activate ? c.getPostActivationListenerSupport() : c.getPrePassivationListenerSupport();
        if (listener != null) {
            if (activate) {
                listener.notifySessionActivation(s);
            } else {
                listener.notifySessionPassivation(s);
            }
        }
    }

    // ----- ids

    private Router router() {
        ServletContextConfig c = config;
        return c == null ? null : c.getRouter();
    }

    /** The id with this server's routing suffix when sticky routing is on. */
    private String route(String key) {
        Router router = router();
        return router != null && router.isStickyRoutingEnabled() ? router.augment(key) : key;
    }

    /** The id without its routing suffix. */
    private static String key(String id) {
        int dot = id.indexOf('.');
        return dot < 0 ? id : id.substring(0, dot);
    }

    /** Random characters, with the application index written at its position when there is one. */
    private static String newKey(int position, String applicationIndex) {
        int length = applicationIndex == null ? ID_LENGTH : Math.max(ID_LENGTH, position + applicationIndex.length());
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = ID_CHARS[random.nextInt(ID_CHARS.length)];
        }
        String key = new String(chars);
        if (applicationIndex != null) {
            key = key.substring(0, position) + applicationIndex + key.substring(position + applicationIndex.length());
        }
        return key;
    }

    // ----- monitoring

    public int getAllSessionCount() {
        return sessions.size();
    }

    public int getActiveSessionCount() {
        // Counts every held session, the same as getAllSessionCount, since this stub has no
        // passivated state outside a reload.
        return sessions.size();
    }

    public int getPassivatedSessionCount() {
        // Fixed at zero in this stub, so sessions held in passivated between prepareReloadPersist
        // and performReloadPersist are not counted either.
        return 0;
    }

    public long getValidSessionCount() {
        long now = System.currentTimeMillis();
        return sessions.values().stream().filter(s -> !s.isTimedOut(now)).count();
    }

    public long getConnectionCount() {
        // Fixed at zero, since this stub opens no connections to other servers.
        return 0;
    }

    public boolean isSessionExist(String id) {
        return id != null && sessions.containsKey(key(id));
    }

    public List<String> getLocalSessionKeys() {
        List<String> ids = new ArrayList<>();
        for (StandAloneWebSession s : sessions.values()) {
            ids.add(s.id);
        }
        return ids;
    }

    public boolean invalidateSession(String id) {
        StandAloneWebSession s = id == null ? null : sessions.get(key(id));
        if (s == null) {
            return false;
        }
        expire(s);
        return true;
    }

    public String getBackupServerName() {
        // Null in this stub, which has no backup server.
        return null;
    }

    public String getBackupTableInfo() {
        // Null in this stub, which keeps no backup table.
        return null;
    }

    public String getSharedSessionScope() {
        return shared ? name : null;
    }

    public boolean useFile() {
        // False in this stub, which holds sessions only in memory and never in a file store.
        return false;
    }

    public void setPassivationTimeout(long millis) {
        // Only stored for the getter; nothing in this stub passivates on a timeout.
        passivationTimeout = millis;
    }

    public long getPassivationTimeout() {
        return passivationTimeout;
    }

    public void setReadTimeout(long millis) {
        // Only stored for the getter, like the connect timeout, since this stub makes no remote
        // calls.
        readTimeout = millis;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setConnectTimeout(long millis) {
        connectTimeout = millis;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getBackupSessionCount() {
        // This count and the backup and file-store figures below are fixed at zero in this stub,
        // which keeps no backups and no files.
        return 0;
    }

    public long getValidBackupSessionCount() {
        return 0;
    }

    public long getPassivatedBackupSessionCount() {
        return 0;
    }

    public long getBackupFileDbSize() {
        return 0;
    }

    public long getLocalFileDbSize() {
        return 0;
    }

    public int removeTimeExceededSession(int minutes) {
        long now = System.currentTimeMillis();
        int removed = 0;
        for (StandAloneWebSession s : new ArrayList<>(sessions.values())) {
            if (s.idleTime(now) > minutes * 60000L) {
                expire(s);
                removed++;
            }
        }
        return removed;
    }

    public List<HttpSession> getMonitorableSessions(int maxCount, boolean onlyValid) {
        List<HttpSession> result = new ArrayList<>();
        for (StandAloneWebSession s : sessions.values()) {
            if (maxCount > 0 && result.size() >= maxCount) {
                break;
            }
            if (!onlyValid || !s.isExpired()) {
                result.add(s);
            }
        }
        return result;
    }

    public HttpSession getMonitorableSession(String id) {
        return id == null ? null : sessions.get(key(id));
    }

    @Override
    public String toString() {
        return "StandAloneWebSessionManager[" + name + "]";
    }
}
