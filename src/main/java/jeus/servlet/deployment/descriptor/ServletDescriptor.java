package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;

import jeus.management.j2ee.servlet.RegistrationType;

/**
 * One servlet declared in web.xml, a web fragment, the container's common descriptor or by
 * {@code @WebServlet}. Its url-patterns are kept apart, in the servlet mappings of the
 * {@link WebAppDescriptor}.
 */
public class ServletDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private String servletName;
	private String servletClass;
	private String jspFile;
	/** Negative: loaded when first needed. */
	private int loadOnStartUp = -1;
	private boolean asyncSupported;
	private boolean enabled = true;
	private String runAs;
	private MultipartConfigElement multipartConfig;
	private RegistrationType registrationType;
	private final Map<String, String> initParams = new LinkedHashMap<>();

	/** The registration type follows the descriptor the servlet is declared in. */
	public ServletDescriptor(WebAppDescriptor webAppDescriptor) {
		registrationType = webAppDescriptor != null ? webAppDescriptor.getRegistrationType() : RegistrationType.WEB_XML;
	}

	public String getServletName() {
		return servletName;
	}

	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	public String getServletClass() {
		return servletClass;
	}

	public void setServletClass(String servletClass) {
		this.servletClass = servletClass;
	}

	public String getJspFile() {
		return jspFile;
	}

	public void setJspFile(String jspFile) {
		this.jspFile = jspFile;
	}

	public int getLoadOnStartUp() {
		return loadOnStartUp;
	}

	/**
	 * Null leaves the servlet loaded on demand, an empty value means 0. A value that is not a
	 * number throws NumberFormatException.
	 */
	public void setLoadOnStartUp(String value) {
		if (value == null) {
			loadOnStartUp = -1;
		} else {
			value = value.trim();
			loadOnStartUp = value.isEmpty() ? 0 : Integer.parseInt(value);
		}
	}

	public void setLoadOnStartUp(int loadOnStartUp) {
		this.loadOnStartUp = loadOnStartUp;
	}

	public boolean isAsyncSupported() {
		return asyncSupported;
	}

	public void setAsyncSupported(boolean asyncSupported) {
		this.asyncSupported = asyncSupported;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRunAs() {
		return runAs;
	}

	public void setRunAs(String runAs) {
		this.runAs = runAs;
	}

	public MultipartConfigElement getMultipartConfig() {
		return multipartConfig;
	}

	public void setMultipartConfig(MultipartConfigElement multipartConfig) {
		this.multipartConfig = multipartConfig;
	}

	public RegistrationType getRegistrationType() {
		return registrationType;
	}

	public void setRegistrationType(RegistrationType registrationType) {
		this.registrationType = registrationType;
	}

	/** A later value for the same name replaces the earlier one; the description is not kept. */
	public void addInitParam(String name, String value, String description) {
		initParams.put(name, value);
	}

	public Map<String, String> getInitParams() {
		return initParams;
	}

	/**
	 * Fills what this declaration leaves out from another declaration of the same servlet with
	 * less priority: its class or JSP file, init parameters not given here, run-as and
	 * multipart config. What is set here stays.
	 */
	void complementWith(ServletDescriptor other) {
		if (servletClass == null && jspFile == null) {
			servletClass = other.servletClass;
			jspFile = other.jspFile;
		}
		for (Map.Entry<String, String> param : other.initParams.entrySet()) {
			if (!initParams.containsKey(param.getKey())) {
				initParams.put(param.getKey(), param.getValue());
			}
		}
		if (runAs == null) {
			runAs = other.runAs;
		}
		if (multipartConfig == null) {
			multipartConfig = other.multipartConfig;
		}
	}

	@Override
	public String toString() {
		return servletName + "(" + (servletClass != null ? servletClass : jspFile) + ")";
	}
}
