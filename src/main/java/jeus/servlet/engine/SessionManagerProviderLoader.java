/*
 * Chooses the web session manager provider once, from the implementations that ServiceLoader
 * finds. The first call to either getProvider names a configuration option. setProvider maps it to
 * a provider class name, scans the services under a lock and caches the winner in a static field.
 * Later calls return that cached choice whatever option they pass. When nothing suitable is found,
 * the cached value is null and both getters throw RuntimeException.
 */
package jeus.servlet.engine;

import java.util.ServiceLoader;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.sessionmanager.servlet.spi.WebSessionManagerServiceProvider;
import jeus.util.message.JeusMessageBundles;

/**
 * {@link SessionManagerProviderLoader} Class receive {@link java.util.ServiceLoader} to set {@link WebSessionManagerServiceProvider}.
 * Priority is as follows: Configured class -> First non-default provider -> DefaultProvider
 *
 */
public class SessionManagerProviderLoader {
    public static final ServiceLoader<WebSessionManagerServiceProvider> services = ServiceLoader.load(WebSessionManagerServiceProvider.class);

    private static final String CONFIG_JEUS = "JEUS";
    private static final String CONFIG_RUNTIME = "RUNTIME";
    private static final String CONFIG_REDIS = "REDIS";
    private static final String CONFIG_HAZELCAST = "HAZELCAST";

    static String DEFAULT_SESSION_MANAGER_PROVIDER = "jeus.sessionmanager.servlet.provider.JeusDefaultWebSessionManagerProvider";
    private static String DISTRIBUTED_SESSION_MANAGER_PROVIDER = "jeus.sessionmanager.servlet.provider.JeusDistributedWebSessionManagerProvider";
    private static final String REDIS_SESSION_MANAGER_PROVIDER = "jeus.sessionmanager.servlet.provider.JeusRedisWebSessionManagerProvider";
    private static final String HAZELCAST_SESSION_MANAGER_PROVIDER = "jeus.sessionmanager.servlet.provider.JeusHazelcastWebSessionManagerProvider";

    private static volatile WebSessionManagerServiceProvider provider = null;

    private static volatile boolean checked = false;

    /**
     * Uses RUNTIME selection when nothing has been chosen yet, so the first non-default service
     * found wins.
     */
    public static WebSessionManagerServiceProvider getProvider() {
        if( provider == null ) {
            setProvider(CONFIG_RUNTIME);
            if (provider == null) {
                throw new RuntimeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3771));
            }
        }

        return provider;
    }

    /**
     * The target matters only on the very first selection. Once checked is true, the earlier
     * result comes back unchanged, or the exception repeats if that result was null.
     */
    static WebSessionManagerServiceProvider getProvider(String target) {
        setProvider(target);
        if (provider == null) {
            throw new RuntimeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3771));
        }

        return provider;
    }

    private static void setProvider(String option) {
        // Double-checked flag. The volatile read skips the lock after selection, and the second
        // check inside the lock stops two racing first calls from both scanning.
        if(checked) {
            return;
        }

        synchronized (services) {
            if(checked) {
                return;
            }
            // option mapped to a provider class name; null means runtime
            String CONFIG_SESSION_MANAGER_PROVIDER = null;
            //to differentiate the CONFIG_SESSION_MANAGER_PROVIDER
            switch (option){
                case CONFIG_JEUS:
                    CONFIG_SESSION_MANAGER_PROVIDER = DISTRIBUTED_SESSION_MANAGER_PROVIDER;
                    break;
                case CONFIG_REDIS:
                    CONFIG_SESSION_MANAGER_PROVIDER = REDIS_SESSION_MANAGER_PROVIDER;
                    break;
                case CONFIG_HAZELCAST:
                    CONFIG_SESSION_MANAGER_PROVIDER = HAZELCAST_SESSION_MANAGER_PROVIDER;
                    break;
                case CONFIG_RUNTIME:
                    //already set to be null. (to use runtime environment instead of alternative Classes)
                    CONFIG_SESSION_MANAGER_PROVIDER = null;
                    break;
                //may use String instance for third party session options.
                default:
                    // Any other option is taken as a fully qualified provider class name. Because
                    // the switch is case-sensitive, "jeus" lands here. No class has that name, so
                    // the fallback below picks the default provider, since that comparison ignores
                    // case.
                    CONFIG_SESSION_MANAGER_PROVIDER = option;
            }
            WebSessionManagerServiceProvider firstServiceNotDefault = null;
            WebSessionManagerServiceProvider defaultService = null;
            // One pass over the services. An exact class-name match wins and ends the loop;
            // otherwise the default provider and the first other provider are remembered. With
            // RUNTIME the target is null and never matches. Example: services found in the order
            // Default, Redis, with option RUNTIME, give Redis.
            for (WebSessionManagerServiceProvider impl : services) {
                if (impl.getClass().getName().equals(CONFIG_SESSION_MANAGER_PROVIDER)) {
                    provider = impl;
                    break;
                }
                if (impl.getClass().getName().equals(DEFAULT_SESSION_MANAGER_PROVIDER)) {
                    defaultService = impl;
                    continue;
                }
                if(firstServiceNotDefault == null) {
                    firstServiceNotDefault = impl;
                }
            }

            if (provider == null) {
                // For JEUS, when the distributed provider is not installed, the fallback is the
                // default provider rather than any other one found.
                if(CONFIG_JEUS.equalsIgnoreCase(option)) {
                    provider = defaultService;
                } else if(firstServiceNotDefault != null){
                    provider = firstServiceNotDefault;
                } else {    //in case that there's no service found from runtime settings;
                    provider = defaultService;
                }
            }
            // Set even when provider is still null, so later calls never scan again.
            checked = true;
        }
    }
}
