/*
 * Base class for configuration observers of one web listener element. Each changed common setting
 * becomes a pending child change under the listener's ConfigurationChange, while thread pool
 * changes go to an inner handler that applies them at once. Subclasses call
 * updateCommonWebListenerType with the change map they tracked for getQueries and with the
 * listener's change. The inner handler finds the running thread pool managers by webConnectionName
 * and pushes min, max and max idle time to each one. It also writes the applied values into the
 * result configuration read from the observable's root, marking each such child change activated.
 */
package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebContainer;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ThreadPoolType;

public abstract class CommonWebListenerTypeModifyObserver extends AbstractModifyObserver {
    /**
     * These are the query keys for the listener's child settings. getQueries lists all of them
     * except MIN, MAX and MAX_IDLE_TIME, which are keys inside the thread pool element and are
     * used only by WebThreadPoolTypeModifier.
     */
    protected static final String OUTPUT_BUFFER_SIZE = "outputBufferSize";

    protected static final String POSTDATA_READ_TIMEOUT = "postdataReadTimeout";

    protected static final String MAX_POST_SIZE = "maxPostSize";

    protected static final String MAX_PARAMETER_COUNT = "maxParameterCount";

    protected static final String MAX_HEADER_COUNT = "maxHeaderCount";

    protected static final String MAX_HEADER_SIZE = "maxHeaderSize";

    protected static final String MAX_QUERY_STRING_SIZE = "maxQuerystringSize";

    protected static final String THREAD_POOL = "threadPool";

    protected static final String MIN = "min";

    protected static final String MAX = "max";

    protected static final String MAX_IDLE_TIME = "maxIdleTime";

    /**
     * Used as the key into the container manager's map of thread pool managers.
     */
    protected final String webConnectionName;

    public CommonWebListenerTypeModifyObserver(String name) {
        this.webConnectionName = name;
    }

    @Override
    public String[] getQueries() {
        return new String[]{OUTPUT_BUFFER_SIZE, POSTDATA_READ_TIMEOUT, MAX_POST_SIZE, MAX_PARAMETER_COUNT,
                MAX_HEADER_COUNT, MAX_HEADER_SIZE, MAX_QUERY_STRING_SIZE, THREAD_POOL};
    }

    protected void updateCommonWebListenerType(Map<String, Modify> changes, ConfigurationChange commonWebListenerChange,
            Observable observable) {
        ConfigurationChange configurationChange;
        // The loop walks getQueries, not the map, so map keys outside that list are ignored and
        // queries with no change are skipped.
        for (String query : getQueries()) {
            Modify modify = changes.get(query);
            if (modify == null) {
                continue;
            }

            // All seven plain settings are only recorded as pending, with the old value passed as
            // the first and third argument; nothing is applied to the running listener.
            if (query.equals(OUTPUT_BUFFER_SIZE)) {
                configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, query);
                configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
            } else if (query.equals(POSTDATA_READ_TIMEOUT)) {
                configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, query);
                configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
            } else if (query.equals(MAX_POST_SIZE)) {
                configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, query);
                configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
            } else if (query.equals(MAX_PARAMETER_COUNT)) {
                configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, query);
                configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
            } else if (query.equals(MAX_HEADER_COUNT)) {
                configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, query);
                configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
            } else if (query.equals(MAX_HEADER_SIZE)) {
                configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, query);
                configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
            } else if (query.equals(MAX_QUERY_STRING_SIZE)) {
                configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, query);
                configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
            } else if (query.equals(THREAD_POOL)) {
                // The thread pool is the only common setting applied while the server runs.
                updateThreadPoolModifier(modify, observable, commonWebListenerChange);
            }
        }
    }

    protected void updateThreadPoolModifier(Modify modify, Observable observable,
            ConfigurationChange commonWebListenerChange) {
        Object oldThreadPoolValue = modify.getOldValue();
        // Both values are cast to ThreadPoolType; any other type throws ClassCastException.
        ThreadPoolType oldType = (ThreadPoolType) oldThreadPoolValue;
        ThreadPoolType newType = (ThreadPoolType) modify.getNewValue();

        // The handler gets this observer's query, so its own getQuery resolves to that query plus
        // ".threadPool". It is obtained as an Observer from ObserverFactory and updated with the
        // old and new pool types.
        Observer modifier = ObserverFactory
                .getObserver(new WebThreadPoolTypeModifier(getQuery(), commonWebListenerChange));
        modifier.update(observable, oldType, newType);
    }

    public String getName() {
        return webConnectionName;
    }

    /**
     * A non-static inner class, so applyChanges can read the outer webConnectionName.
     */
    private class WebThreadPoolTypeModifier implements ModifyHandler {
        private final String webListenerQuery;

        private final ConfigurationChange commonWebListenerChange;

        public WebThreadPoolTypeModifier(String webListenerQuery, ConfigurationChange commonWebListenerChange) {
            this.webListenerQuery = webListenerQuery;
            this.commonWebListenerChange = commonWebListenerChange;
        }

        public void applyChanges(Observable observable, Map<String, Modify> changes) {
            ConfigurationChange configurationChange;
            WebContainerManager containerManager = WebContainer.getInstance().getContainerManager();
            // These are all managers registered under this connection's name; each applied value
            // is pushed to every one of them.
            ThreadPoolManager[] threadPoolManagers = containerManager.getThreadPoolManagersMap()
                    .get(webConnectionName);
            // The live result configuration at listener query + ".threadPool"; each applied value
            // is also written here.
            ThreadPoolType resultJaxb = (ThreadPoolType) Utils.read(observable.getRootObject(), getQuery());

            ConfigurationChange webThreadPoolTypeChange = getObserverChildConfigurationChange(commonWebListenerChange,
                    getQuery());

            // iterate all changes
            for (Map.Entry<String, Modify> entry : changes.entrySet()) {
                Modify modify = entry.getValue();
                if (MIN.equals(entry.getKey())) {
                    // For example, changing min from 5 to 10 calls setMinThreadNum(10) on every
                    // manager, marks the "min" child change activated and sets the result min to
                    // 10.
                    Integer newValue = (Integer) modify.getNewValue();
                    for (ThreadPoolManager poolManager : threadPoolManagers) {
                        poolManager.setMinThreadNum(newValue);
                    }

                    configurationChange = getObserverChildConfigurationChange(webThreadPoolTypeChange, entry.getKey());
                    configurationChange.setActivated();
                    resultJaxb.setMin(newValue);
                } else if (MAX.equals(entry.getKey())) {
                    Integer newValue = (Integer) modify.getNewValue();
                    for (ThreadPoolManager poolManager : threadPoolManagers) {
                        poolManager.setMaxThreadNum(newValue);
                    }

                    configurationChange = getObserverChildConfigurationChange(webThreadPoolTypeChange, entry.getKey());
                    configurationChange.setActivated();
                    resultJaxb.setMax(newValue);
                } else if (MAX_IDLE_TIME.equals(entry.getKey())) {
                    // The max idle time is cast to Long, while min and max are cast to Integer.
                    Long newValue = (Long) modify.getNewValue();
                    for (ThreadPoolManager poolManager : threadPoolManagers) {
                        poolManager.setMaxIdleTime(newValue);
                    }

                    configurationChange = getObserverChildConfigurationChange(webThreadPoolTypeChange, entry.getKey());
                    configurationChange.setActivated();
                    resultJaxb.setMaxIdleTime(newValue);
                } else if ("_this_".equals(entry.getKey())) {
                    continue;
                } else {
                    // Any other key is only recorded as pending.
                    configurationChange = getObserverChildConfigurationChange(webThreadPoolTypeChange, entry.getKey());
                    configurationChange.setPending();
                }
            }
        }

        public String getQuery() {
            // For example, a listener query q gives "q.threadPool".
            return webListenerQuery + "." + THREAD_POOL;
        }

        public String[] getQueries() {
            return new String[]{MIN, MAX, MAX_IDLE_TIME};
        }
    }
}
