// Stand-in for the host's annotation processing: what a ClassAnnotationReader hands annotations to.
package jeus.container.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jeus.deploy.ValidationException;

/** Each method gets one annotation; a processor overrides the kinds it handles. */
public interface AnnotationProcessor {
    /** An annotation of the class read (inherited ones included). */
    default void processClass(Class<?> clazz, Annotation annotation) throws ValidationException {
    }

    /** An annotation of a field declared by the class or, when asked, by a superclass. */
    default void processField(Field field, Annotation annotation) throws ValidationException {
    }

    /** An annotation of a method declared by the class or, when asked, by a superclass. */
    default void processMethod(Method method, Annotation annotation) throws ValidationException {
    }
}
