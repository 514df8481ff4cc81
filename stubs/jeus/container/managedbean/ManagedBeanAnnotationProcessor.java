// Stand-in for the host's processor of @javax.annotation.ManagedBean into a module's managed beans.
package jeus.container.managedbean;

import java.lang.annotation.Annotation;

import javax.annotation.ManagedBean;

import jeus.container.annotation.AnnotationProcessor;

public class ManagedBeanAnnotationProcessor implements AnnotationProcessor {
    private final ManagedBeanManager manager;

    public ManagedBeanAnnotationProcessor(ManagedBeanManager manager) {
        this.manager = manager;
    }

    @Override
    public void processClass(Class<?> clazz, Annotation annotation) {
        if (annotation instanceof ManagedBean) {
            manager.addManagedBeanClass(clazz);
        }
    }
}
