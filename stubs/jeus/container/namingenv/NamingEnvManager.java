// Stand-in for the host's naming environment manager of a module. No naming service runs, so nothing is bound.
package jeus.container.namingenv;

import javax.naming.NamingException;

public class NamingEnvManager {
    private String envRoot;
    private NamingEnvironment namingEnvironment;
    private EnvironmentContext boundContext;

    public void setEnvRoot(String envRoot) {
        this.envRoot = envRoot;
    }

    public void setNamingEnvironment(NamingEnvironment namingEnvironment) {
        this.namingEnvironment = namingEnvironment;
    }

    public NamingEnvironment getNamingEnvironment() {
        return namingEnvironment;
    }

    /** Takes the module's environment as bound under the context's mappings. */
    public void bindAllEntries(EnvironmentContext context) throws NamingException {
        this.boundContext = context;
    }

    public void unbindAllEntries() throws NamingException {
        this.boundContext = null;
    }
}
