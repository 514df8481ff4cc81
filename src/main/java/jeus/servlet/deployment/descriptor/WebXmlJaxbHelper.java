/*
 * Builds a WebAppDescriptor from a web-app JAXB binding. Both configureWeb entry points set the
 * container flag and then call configure. configure parses the version and metadata-complete
 * first, then passes over the same element list four times: general elements, the layered common
 * elements through WebCommonJaxbHelper, the display name, and finally validation. Validation runs
 * after the descriptor is filled, so it also checks the servlet descriptors built in the first
 * pass. The static text and paramValue helpers trim every string value that is read.
 */
package jeus.servlet.deployment.descriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.xml.bind.JAXBElement;

import jeus.servlet.deployment.ConfigConstants;
import jeus.servlet.filter.FilterDef;
import jeus.xml.binding.j2ee.AbsoluteOrderingType;
import jeus.xml.binding.j2ee.DisplayNameType;
import jeus.xml.binding.j2ee.FilterMappingType;
import jeus.xml.binding.j2ee.FilterType;
import jeus.xml.binding.j2ee.FormLoginConfigType;
import jeus.xml.binding.j2ee.JavaIdentifierType;
import jeus.xml.binding.j2ee.ListenerType;
import jeus.xml.binding.j2ee.LocaleEncodingMappingListType;
import jeus.xml.binding.j2ee.LocaleEncodingMappingType;
import jeus.xml.binding.j2ee.LoginConfigType;
import jeus.xml.binding.j2ee.MultipartConfigType;
import jeus.xml.binding.j2ee.ParamValueType;
import jeus.xml.binding.j2ee.ServletMappingType;
import jeus.xml.binding.j2ee.ServletNameType;
import jeus.xml.binding.j2ee.ServletType;
import jeus.xml.binding.j2ee.UrlPatternType;
import jeus.xml.binding.j2ee.WebAppType;

/**
 * Turns a web-app binding (web.xml, the container's common descriptor or jeus_jspmap.xml) into a
 * {@link WebAppDescriptor}. The element readers are shared with {@link WebFragmentXmlJaxbHelper}.
 */
public class WebXmlJaxbHelper implements ConfigConstants {

	/** Reads a descriptor of the container (its common web.xml); what it declares is the container's. */
	public static WebAppDescriptor configureWeb(WebAppType webApp) throws DescriptorException {
		// A container's common descriptor always starts from a new WebAppDescriptor that is
		// flagged as the container's.
		WebAppDescriptor webAppDescriptor = new WebAppDescriptor();
		webAppDescriptor.setContainerDescriptor(true);
		return configure(webApp, webAppDescriptor);
	}

	/**
	 * Reads the web.xml of a module into the given descriptor, on top of what it already holds
	 * (e.g. the mappings of jeus_jspmap.xml), and returns it.
	 */
	public static WebAppDescriptor configureWeb(WebAppType webApp, WebAppDescriptor webAppDescriptor)
			throws DescriptorException {
		// A module's descriptor may already hold entries, and the new elements are added on top of
		// them.
		webAppDescriptor.setContainerDescriptor(false);
		return configure(webApp, webAppDescriptor);
	}

	static WebAppDescriptor configure(WebAppType webApp, WebAppDescriptor webAppDescriptor) throws DescriptorException {
		// metadata-complete is true only when the attribute is present and true. An absent
		// attribute counts as false.
		boolean metadataComplete = webApp.isSetMetadataComplete() && webApp.isMetadataComplete();
		// A malformed version throws before any element is read.
		setVersionAndMetadaComplete(webAppDescriptor, webApp.getVersion(), metadataComplete);
		webAppDescriptor.setWebApp(webApp);
		List<JAXBElement<?>> list = webApp.getModuleNameOrDescriptionAndDisplayName();
		configureCommonElements(list, webAppDescriptor);
		// This runs after configureCommonElements over the same list. The returned common
		// descriptor is stored here because configWebCommon does not attach a new one itself.
		webAppDescriptor.setWebCommonDescriptor(WebCommonJaxbHelper.configWebCommon(list, webAppDescriptor));
		setServletContextName24(list, webAppDescriptor);
		// Validation comes last, so a duplicate is reported only after it has already been added
		// to the descriptor.
		validate(list, webAppDescriptor);
		return webAppDescriptor;
	}

	/**
	 * A missing version counts as 2.3 (a DTD based descriptor). Descriptors up to 2.4 are
	 * complete by themselves: no annotation or fragment is read for them.
	 */
	public static void setVersionAndMetadaComplete(WebAppDescriptor webAppDescriptor, String version,
			boolean metadataComplete) throws DescriptorException {
		// These defaults (2.3) apply when no version is given.
		int major = 2;
		int minor = 3;
		if (version != null) {
			// For example, "3.1" gives major 3 and minor 1, and "4" gives 4.0. Values such as ""
			// or "3.x" make parseInt throw, and the NumberFormatException is wrapped in a
			// DescriptorException.
			String[] parts = version.trim().split("\\.");
			try {
				major = Integer.parseInt(parts[0]);
				minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			} catch (NumberFormatException e) {
				throw new DescriptorException("version: " + version, e);
			}
		}
		webAppDescriptor.setVersion(major, minor);
		// When isMoreThan_2_4 is false, for example for the 2.3 default, the descriptor is marked
		// metadata complete whatever the attribute says.
		webAppDescriptor.setMetadataComplete(metadataComplete || !webAppDescriptor.isMoreThan_2_4());
	}

	/**
	 * Reads the elements that web.xml and web-fragment.xml have in common and that are not
	 * layered by WebCommonJaxbHelper: context params, servlets, filters, their mappings,
	 * listeners, security, locale encodings and the JNDI environment, plus the elements of
	 * web.xml alone (default context path, character encodings, absolute ordering...).
	 */
	public static void configureCommonElements(List<?> listFromJaxb, WebAppDescriptor webAppDescriptor)
			throws DescriptorException {
		// The set is built on each call so that environment elements can be matched by local name.
		Set<String> environmentElements = new HashSet<>(java.util.Arrays.asList(ENVIRONMENT_ELEMENTS));
		for (Object entry : listFromJaxb) {
			JAXBElement<?> element = (JAXBElement<?>) entry;
			String local = element.getName().getLocalPart();
			Object value = element.getValue();
			if (CONTEXT_PARAM.equals(local)) {
				ParamValueType param = (ParamValueType) value;
				// paramValue gives "" when the value is absent, so a context param is never stored
				// with a null value.
				webAppDescriptor.addContextParam(text(param.getParamName()), paramValue(param));
			} else if (SERVLET.equals(local)) {
				ServletDescriptor servlet = makeServletDescriptor((ServletType) value, webAppDescriptor);
				webAppDescriptor.addServletDescriptor(servlet.getServletName(), servlet);
			} else if (SERVLET_MAPPING.equals(local)) {
				ServletMappingType mapping = (ServletMappingType) value;
				for (UrlPatternType urlPattern : mapping.getUrlPattern()) {
					// Each url-pattern gives its own mapping, trimmed, and all of them use the
					// same servlet name.
					webAppDescriptor.addServletMapping(text(mapping.getServletName()), urlPattern.getValue().trim());
				}
			} else if (FILTER.equals(local)) {
				FilterType filterType = (FilterType) value;
				FilterDef filterDef = new FilterDef();
				String filterName = text(filterType.getFilterName());
				filterDef.setFilterName(filterName);
				filterDef.setClassName(text(filterType.getFilterClass()));
				// An absent async-supported element counts as false.
				filterDef.setAsyncSupported(filterType.getAsyncSupported() != null && filterType.getAsyncSupported().isValue());
				// Filters and listeners take the registration type that the descriptor currently
				// has.
				filterDef.setRegistrationType(webAppDescriptor.getRegistrationType());
				for (ParamValueType param : filterType.getInitParam()) {
					filterDef.addInitParameter(text(param.getParamName()), paramValue(param));
				}
				webAppDescriptor.addFilterDef(filterName, filterDef);
			} else if (FILTER_MAPPING.equals(local)) {
				addFilterMappings((FilterMappingType) value, webAppDescriptor);
			} else if (LISTENER.equals(local)) {
				ListenerType listener = (ListenerType) value;
				webAppDescriptor.addListenerDescriptor(
						new ListenerDescriptor(text(listener.getListenerClass()), webAppDescriptor.getRegistrationType()));
			} else if (SECURITY_CONSTRAINT.equals(local) || SECURITY_ROLE.equals(local)) {
				// Security constraints and roles are kept as raw JAXB elements.
				webAppDescriptor.addSecurityElement(element);
			} else if (LOGIN_CONFIG.equals(local)) {
				LoginConfigType login = (LoginConfigType) value;
				FormLoginConfigType form = login.getFormLoginConfig();
				webAppDescriptor.setLoginConfig(new LoginConfig(text(login.getAuthMethod()), text(login.getRealmName()),
						form == null ? null : new FormLoginConfig(text(form.getFormLoginPage()), text(form.getFormErrorPage()))));
				// login-config is both parsed into a LoginConfig and kept as a raw security
				// element.
				webAppDescriptor.addSecurityElement(element);
			} else if (LOCALE_ENCODING_MAPPING_LIST.equals(local)) {
				for (LocaleEncodingMappingType mapping : ((LocaleEncodingMappingListType) value).getLocaleEncodingMapping()) {
					// Locale and encoding are trimmed directly, with no null check.
					webAppDescriptor.addLocaleEncoding(mapping.getLocale().trim(), mapping.getEncoding().trim());
				}
			} else if (environmentElements.contains(local)) {
				// Environment entries are stored under their local name together with the
				// unconverted binding value.
				webAppDescriptor.addEnvironmentEntry(local, value);
			} else if (DEFAULT_CONTEXT_PATH.equals(local)) {
				webAppDescriptor.setDefaultContextPath(text(value));
			} else if (REQUEST_CHARACTER_ENCODING.equals(local)) {
				webAppDescriptor.setContextRequestEncoding(text(value));
			} else if (RESPONSE_CHARACTER_ENCODING.equals(local)) {
				webAppDescriptor.setContextResponseEncoding(text(value));
			} else if (DENY_UNCOVERED_HTTP_METHODS.equals(local)) {
				// The element needs no content: its presence alone sets the flag.
				webAppDescriptor.setDenyUncoveredHttpMethods(true);
			} else if (ABSOLUTE_ORDERING.equals(local)) {
				AbsoluteOrderingDescriptor ordering = new AbsoluteOrderingDescriptor();
				for (Object nameOrOthers : ((AbsoluteOrderingType) value).getNameOrOthers()) {
					// Java identifiers are fragment names, and any other entry is recorded as the
					// others marker. The declared order is kept.
					if (nameOrOthers instanceof JavaIdentifierType) {
						ordering.addName(text(nameOrOthers));
					} else {
						ordering.addOthers();
					}
				}
				webAppDescriptor.setAbsoluteOrderingDescriptor(ordering);
			}
		}
	}

	private static ServletDescriptor makeServletDescriptor(ServletType servletType, WebAppDescriptor webAppDescriptor)
			throws DescriptorException {
		ServletDescriptor servlet = new ServletDescriptor(webAppDescriptor);
		servlet.setServletName(text(servletType.getServletName()));
		servlet.setServletClass(text(servletType.getServletClass()));
		servlet.setJspFile(text(servletType.getJspFile()));
		for (ParamValueType param : servletType.getInitParam()) {
			// Init params are added with null as the third argument.
			servlet.addInitParam(text(param.getParamName()), paramValue(param), null);
		}
		try {
			// A NumberFormatException from the load-on-startup setter is rethrown with the
			// servlet's name and the raw value.
			servlet.setLoadOnStartUp(servletType.getLoadOnStartup());
		} catch (NumberFormatException e) {
			throw new DescriptorException(SERVLET + " " + servlet.getServletName() + ": load-on-startup "
					+ servletType.getLoadOnStartup(), e);
		}
		// enabled and async-supported are set only when declared, and otherwise keep the
		// ServletDescriptor defaults.
		if (servletType.getEnabled() != null) {
			servlet.setEnabled(servletType.getEnabled().isValue());
		}
		if (servletType.getAsyncSupported() != null) {
			servlet.setAsyncSupported(servletType.getAsyncSupported().isValue());
		}
		if (servletType.getRunAs() != null) {
			servlet.setRunAs(text(servletType.getRunAs().getRoleName()));
		}
		MultipartConfigType multipart = servletType.getMultipartConfig();
		if (multipart != null) {
			// An absent location becomes "". The second null check also covers text returning
			// null. Absent size limits become -1 and an absent threshold becomes 0.
			String location = multipart.getLocation() == null ? "" : text(multipart.getLocation());
			servlet.setMultipartConfig(new MultipartConfigElement(location == null ? "" : location,
					multipart.getMaxFileSize() == null ? -1L : multipart.getMaxFileSize(),
					multipart.getMaxRequestSize() == null ? -1L : multipart.getMaxRequestSize(),
					multipart.getFileSizeThreshold() == null ? 0 : multipart.getFileSizeThreshold().intValue()));
		}
		return servlet;
	}

	private static void addFilterMappings(FilterMappingType mapping, WebAppDescriptor webAppDescriptor)
			throws DescriptorException {
		// One dispatcher array is shared by every target of this mapping. It is empty when no
		// dispatcher is declared.
		javax.servlet.DispatcherType[] dispatchers = new javax.servlet.DispatcherType[mapping.getDispatcher().size()];
		for (int i = 0; i < dispatchers.length; i++) {
			String dispatcher = text(mapping.getDispatcher().get(i));
			try {
				// valueOf needs the exact constant name, such as "REQUEST". A null or unknown name
				// throws, and the exception is wrapped with the dispatcher text.
				dispatchers[i] = javax.servlet.DispatcherType.valueOf(dispatcher);
			} catch (RuntimeException e) {
				throw new DescriptorException(FILTER_MAPPING + ": dispatcher " + dispatcher, e);
			}
		}
		String filterName = text(mapping.getFilterName());
		// Each url-pattern or servlet-name gets its own mapping, with true marking a URL pattern
		// and false marking a servlet name.
		for (Object target : mapping.getUrlPatternOrServletName()) {
			if (target instanceof UrlPatternType) {
				webAppDescriptor.addFilterMapping(filterName, ((UrlPatternType) target).getValue().trim(), true, dispatchers);
			} else if (target instanceof ServletNameType) {
				webAppDescriptor.addFilterMapping(filterName, text(target), false, dispatchers);
			}
		}
	}

	/** The display name without a language, else the first one, is the servlet context name. */
	public static void setServletContextName24(List<?> listFromJaxb, WebAppDescriptor webAppDescriptor) {
		String displayName = null;
		for (Object entry : listFromJaxb) {
			Object value = ((JAXBElement<?>) entry).getValue();
			if (value instanceof DisplayNameType) {
				DisplayNameType name = (DisplayNameType) value;
				// For example, names ("A" with lang "en", "B" with no lang) give "B", because the
				// entry without a lang replaces the first and stops the scan. Names ("A" with lang
				// "en", "C" with lang "fr") give "A".
				if (displayName == null || name.getLang() == null) {
					displayName = text(name);
				}
				if (name.getLang() == null) {
					break;
				}
			}
		}
		// Without any display name, the descriptor's existing value is left unchanged.
		if (displayName != null) {
			webAppDescriptor.setDisplayName(displayName);
		}
	}

	/**
	 * Checks one descriptor: session-config, jsp-config, login-config, absolute-ordering and
	 * ordering at most once; no context-param, servlet or filter declared twice.
	 */
	public static void validate(List<?> listFromJaxb, WebAppDescriptor webAppDescriptor) throws DescriptorException {
		// Counts are kept per local name and only across this one list.
		Map<String, Integer> counts = new HashMap<>();
		Set<String> names = new HashSet<>();
		for (Object entry : listFromJaxb) {
			JAXBElement<?> element = (JAXBElement<?>) entry;
			String local = element.getName().getLocalPart();
			int count = counts.merge(local, 1, Integer::sum);
			// A second occurrence of a single-use element throws, and the message carries the name
			// and the count, which is 2 at the first repeat.
			if (count > 1 && (SESSION_CONFIG.equals(local) || JSP_CONFIG.equals(local) || LOGIN_CONFIG.equals(local)
					|| ABSOLUTE_ORDERING.equals(local) || ORDERING.equals(local))) {
				throw new DescriptorException(local + " (" + count + ")");
			}
			String name = null;
			if (CONTEXT_PARAM.equals(local)) {
				name = text(((ParamValueType) element.getValue()).getParamName());
			} else if (SERVLET.equals(local)) {
				name = text(((ServletType) element.getValue()).getServletName());
			} else if (FILTER.equals(local)) {
				name = text(((FilterType) element.getValue()).getFilterName());
			}
			// Keys are prefixed with the local name, so a servlet and a filter may share a name.
			// Null names are skipped.
			if (name != null && !names.add(local + ":" + name)) {
				throw new DescriptorException(local + " " + name);
			}
		}
		// A servlet that declares both servlet-class and jsp-file is rejected. This checks every
		// servlet in the descriptor, including any it held before this call.
		for (ServletDescriptor servlet : webAppDescriptor.getServletDescriptors().values()) {
			if (servlet.getServletClass() != null && servlet.getJspFile() != null) {
				throw new DescriptorException(SERVLET + " " + servlet.getServletName() + ": " + servlet.getServletClass()
						+ ", " + servlet.getJspFile());
			}
		}
	}

	private static String paramValue(ParamValueType param) {
		// An absent param value becomes "", and a present one is trimmed.
		String value = param.getParamValue() == null ? null : param.getParamValue().getValue();
		return value == null ? "" : value.trim();
	}

	/** The trimmed text of a string-valued binding, or null. */
	static String text(Object binding) {
		String value = null;
		// Only these three binding kinds give text, and any other object gives null.
		if (binding instanceof jeus.xml.binding.j2ee.String) {
			value = ((jeus.xml.binding.j2ee.String) binding).getValue();
		} else if (binding instanceof jeus.xml.binding.j2ee.XsdStringType) {
			value = ((jeus.xml.binding.j2ee.XsdStringType) binding).getValue();
		} else if (binding instanceof String) {
			value = (String) binding;
		}
		return value == null ? null : value.trim();
	}
}
