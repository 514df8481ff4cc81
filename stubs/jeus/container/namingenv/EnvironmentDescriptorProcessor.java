// Stand-in for the host's processor of the standard descriptor's environment references into a naming environment: env-entry and resource-ref names; the classes of lifecycle callbacks are checked.
package jeus.container.namingenv;

import java.util.List;

import jeus.deploy.InvalidDescriptorException;
import jeus.xml.binding.j2ee.EnvEntryType;
import jeus.xml.binding.j2ee.LifecycleCallbackType;
import jeus.xml.binding.j2ee.ResourceRefType;

public class EnvironmentDescriptorProcessor {
    private final NamingEnvironment environment;
    private final ClassLoader classLoader;

    public EnvironmentDescriptorProcessor(NamingEnvironment environment, ClassLoader classLoader) {
        this.environment = environment;
        this.classLoader = classLoader;
    }

    /** A name declared twice with different values, or a callback of an unknown class, is invalid. */
    public void process(JndiEnvironmentRefsGroup refs) throws InvalidDescriptorException {
        try {
            if (refs.simpleEnvEntryList != null) {
                for (EnvEntryType entry : refs.simpleEnvEntryList) {
                    String value = entry.getEnvEntryValue() == null ? null : entry.getEnvEntryValue().getValue();
                    environment.addEntry(entry.getEnvEntryName().getValue().trim(), String.valueOf(value));
                }
            }
            if (refs.resourceRefList != null) {
                for (ResourceRefType ref : refs.resourceRefList) {
                    String type = ref.getResType() == null ? null : ref.getResType().getValue();
                    environment.addEntry(ref.getResRefName().getValue().trim(), String.valueOf(type));
                }
            }
        } catch (DuplicateEntryException e) {
            throw new InvalidDescriptorException(e.getMessage(), e);
        }
        checkCallbackClasses(refs.postConstructList);
        checkCallbackClasses(refs.preDestroyList);
    }

    private void checkCallbackClasses(List<LifecycleCallbackType> callbacks) throws InvalidDescriptorException {
        if (callbacks == null) {
            return;
        }
        for (LifecycleCallbackType callback : callbacks) {
            if (callback.getLifecycleCallbackClass() != null) {
                String className = callback.getLifecycleCallbackClass().getValue().trim();
                try {
                    Class.forName(className, false, classLoader);
                } catch (ClassNotFoundException | LinkageError e) {
                    throw new InvalidDescriptorException(className, e);
                }
            }
        }
    }
}
