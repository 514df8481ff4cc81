// Stand-in for the host security service's installer: its settings, and the JASPIC factory that gives every web module the engine's server authentication module.
package jeus.security.spi;

import javax.security.auth.message.config.AuthConfigFactory;

import jeus.security.impl.jaspic.JeusAuthConfigFactory;

public final class SecurityInstaller {
    private static final Environment environment = new Environment();
    private static boolean installed;

    private SecurityInstaller() {
    }

    /** The service's settings. */
    public static final class Environment {
        /** The security domain of modules that name none. */
        public final String defaultDomainName = "default";
    }

    public static Environment getEnvironment() {
        return environment;
    }

    /** Security is off when the system property jeus.security.off is true. */
    public static boolean isSecurityOff() {
        return Boolean.getBoolean("jeus.security.off");
    }

    /** Sets the JASPIC factory unless one is configured already; runs once. */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        if (AuthConfigFactory.getFactory() == null) {
            AuthConfigFactory.setFactory(new JeusAuthConfigFactory());
        }
    }
}
