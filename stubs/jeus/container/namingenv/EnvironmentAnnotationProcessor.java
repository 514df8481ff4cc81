// Stand-in for the host's processor of environment annotations (@Resource, @Resources) into a naming environment.
package jeus.container.namingenv;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Resource;
import javax.annotation.Resources;

import jeus.container.annotation.AnnotationProcessor;
import jeus.deploy.ValidationException;

public class EnvironmentAnnotationProcessor implements AnnotationProcessor {
    private final NamingEnvironment environment;

    public EnvironmentAnnotationProcessor(NamingEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public void processClass(Class<?> clazz, Annotation annotation) throws ValidationException {
        if (annotation instanceof Resource) {
            addResource((Resource) annotation, null);
        } else if (annotation instanceof Resources) {
            for (Resource resource : ((Resources) annotation).value()) {
                addResource(resource, null);
            }
        }
    }

    @Override
    public void processField(Field field, Annotation annotation) throws ValidationException {
        if (annotation instanceof Resource) {
            addResource((Resource) annotation, field.getDeclaringClass().getName() + "/" + field.getName());
        }
    }

    @Override
    public void processMethod(Method method, Annotation annotation) throws ValidationException {
        if (annotation instanceof Resource) {
            String name = method.getName();
            String property = name.startsWith("set") && name.length() > 3
                    ? Character.toLowerCase(name.charAt(3)) + name.substring(4) : name;
            addResource((Resource) annotation, method.getDeclaringClass().getName() + "/" + property);
        }
    }

    /** The entry's name is the annotation's, or by default the class and member name. */
    private void addResource(Resource resource, String defaultName) throws ValidationException {
        String name = resource.name().isEmpty() ? defaultName : resource.name();
        if (name == null) {
            throw new ValidationException(String.valueOf(resource));
        }
        try {
            environment.addEntry(name, resource.lookup().isEmpty() ? resource.mappedName() : resource.lookup());
        } catch (DuplicateEntryException e) {
            throw new ValidationException(name, e);
        }
    }
}
