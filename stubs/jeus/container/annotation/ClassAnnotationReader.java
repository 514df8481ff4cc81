// Stand-in for the host's annotation reader: reads a class's annotations by reflection and hands them to processors.
package jeus.container.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jeus.deploy.ValidationException;

public class ClassAnnotationReader {
    private final Class<?> clazz;
    private final List<AnnotationProcessor> processors = new ArrayList<>();

    public ClassAnnotationReader(Class<?> clazz) {
        this.clazz = clazz;
    }

    public void addAnnotationProcessor(AnnotationProcessor processor) {
        processors.add(processor);
    }

    /**
     * Hands every processor the class's annotations, then those of the fields and methods it
     * declares and, with superclasses, of those its superclasses (below Object) declare. Returns
     * the classes whose members were read, the class first.
     */
    public List<Class> process(boolean withSuperclasses) throws ValidationException {
        List<Class> classes = new ArrayList<>();
        for (Annotation annotation : clazz.getAnnotations()) {
            for (AnnotationProcessor processor : processors) {
                processor.processClass(clazz, annotation);
            }
        }
        for (Class<?> c = clazz; c != null && c != Object.class; c = withSuperclasses ? c.getSuperclass() : null) {
            classes.add(c);
            for (Field field : c.getDeclaredFields()) {
                for (Annotation annotation : field.getDeclaredAnnotations()) {
                    for (AnnotationProcessor processor : processors) {
                        processor.processField(field, annotation);
                    }
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                if (method.isSynthetic()) {
                    continue;
                }
                for (Annotation annotation : method.getDeclaredAnnotations()) {
                    for (AnnotationProcessor processor : processors) {
                        processor.processMethod(method, annotation);
                    }
                }
            }
        }
        return classes;
    }
}
