package jeus.servlet.deployment;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.annotation.HandlesTypes;

import jeus.container.annotation.AnnotationProcessor;

/**
 * Collects the classes a ServletContainerInitializer names in its {@code @HandlesTypes}.
 */
public class HandlesTypesAnnotationProcessor implements AnnotationProcessor {
	private final List<Class> handlesTypes = new ArrayList<>();

	@Override
	public void processClass(Class<?> clazz, Annotation annotation) {
		if (annotation instanceof HandlesTypes) {
			handlesTypes.addAll(Arrays.asList(((HandlesTypes) annotation).value()));
		}
	}

	/** Empty when the initializer has no {@code @HandlesTypes}. */
	public Collection<Class> getHandlesTypes() {
		return handlesTypes;
	}
}
