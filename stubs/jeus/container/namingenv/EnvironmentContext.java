// Stand-in for the host's environment context of a module: its deployer and its vendor mappings of environment references.
package jeus.container.namingenv;

public class EnvironmentContext {
    private final Object moduleDeployer;
    private final JndiEnvironmentMappingGroup mapping;

    public EnvironmentContext(Object moduleDeployer, JndiEnvironmentMappingGroup mapping) {
        this.moduleDeployer = moduleDeployer;
        this.mapping = mapping;
    }
}
