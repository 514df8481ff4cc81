// Stand-in for the host's group of vendor descriptor mappings of a module's environment references (to names of the server's naming service).
package jeus.container.namingenv;

import java.util.List;

public class JndiEnvironmentMappingGroup {
    private List<?> simpleEnvMapping;
    private Object ejbRefMapping;
    private Object resRefMapping;
    private Object resEnvMapping;
    private Object messageDestinationRefMapping;
    private Object serviceRefMapping;

    public void setSimpleEnvMapping(List<?> mapping) {
        this.simpleEnvMapping = mapping;
    }

    public void setEjbRefMapping(Object mapping) {
        this.ejbRefMapping = mapping;
    }

    public void setResRefMapping(Object mapping) {
        this.resRefMapping = mapping;
    }

    public void setResEnvMapping(Object mapping) {
        this.resEnvMapping = mapping;
    }

    public void setMessageDistinationRefMapping(Object mapping) {
        this.messageDestinationRefMapping = mapping;
    }

    public void setServiceRefMapping(Object mapping) {
        this.serviceRefMapping = mapping;
    }
}
