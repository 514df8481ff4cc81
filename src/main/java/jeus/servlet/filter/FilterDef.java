package jeus.servlet.filter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import jeus.management.j2ee.servlet.RegistrationType;

/**
 * One filter as declared in a descriptor or by @WebFilter: its name, class, async support, init
 * parameters and where it was declared.
 */
public class FilterDef implements Serializable {
	private static final long serialVersionUID = 1L;

	private String filterName;
	private String className;
	private boolean asyncSupported;
	private RegistrationType registrationType = RegistrationType.WEB_XML;
	private final Map<String, String> initParameters = new LinkedHashMap<>();

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getFilterClass() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isAsyncSupported() {
		return asyncSupported;
	}

	public void setAsyncSupported(boolean asyncSupported) {
		this.asyncSupported = asyncSupported;
	}

	public RegistrationType getRegistrationType() {
		return registrationType;
	}

	public void setRegistrationType(RegistrationType registrationType) {
		this.registrationType = registrationType;
	}

	/** A later value for the same name replaces the earlier one. */
	public void addInitParameter(String name, String value) {
		initParameters.put(name, value);
	}

	public Map<String, String> getInitParameters() {
		return initParameters;
	}

	@Override
	public String toString() {
		return filterName + "(" + className + ")";
	}
}
