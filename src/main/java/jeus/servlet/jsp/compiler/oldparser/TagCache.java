package jeus.servlet.jsp.compiler.oldparser;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.servlet.jsp.tagext.TagInfo;

import jeus.servlet.jsp.JspEngineException;

/** What pages need of a tag's handler class, loaded once per tag library: its kind and attribute setters. */
final class TagCache {
	final TagInfo tagInfo;
	final Class handlerClass;
	private final Hashtable<String, Method> setters = new Hashtable<>();

	TagCache(TagInfo tagInfo) throws JspEngineException {
		this.tagInfo = tagInfo;
		try {
			handlerClass = Thread.currentThread().getContextClassLoader().loadClass(tagInfo.getTagClassName());
			for (PropertyDescriptor pd : Introspector.getBeanInfo(handlerClass).getPropertyDescriptors()) {
				if (pd.getWriteMethod() != null)
					setters.put(pd.getName(), pd.getWriteMethod());
			}
		} catch (ClassNotFoundException | IntrospectionException e) {
			throw new JspEngineException(tagInfo.getTagClassName(), e);
		}
	}

	boolean is(Class kind) {
		return kind.isAssignableFrom(handlerClass);
	}

	/** The attribute's setter, null when the handler has none. */
	Method setter(String attribute) {
		return setters.get(attribute);
	}
}
