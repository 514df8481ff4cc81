// Stand-in for the host's naming environment manager of an application: its own environment (java:app) and those of its modules.
package jeus.container.namingenv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationNamingEnvManager {
    private final NamingEnvironment applicationEnvironment;
    private final Map<String, NamingEnvironment> moduleEnvironments = new ConcurrentHashMap<>();

    public ApplicationNamingEnvManager(NamingEnvironment applicationEnvironment) {
        this.applicationEnvironment = applicationEnvironment;
    }

    public void addModuleNamingEnvironment(String moduleName, NamingEnvironment environment) {
        moduleEnvironments.put(moduleName, environment);
    }
}
