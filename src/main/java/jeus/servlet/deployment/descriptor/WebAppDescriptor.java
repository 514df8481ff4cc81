/*
 * Collects the declarations of one deployment descriptor in insertion-ordered maps and lists, and
 * then serves as the target of a merge. The checks and the merge run as validateWith, then
 * mergeWith, then afterMergeValidate. validateWith must come before mergeWith, because after
 * merging every key counts as declared here and nothing would be compared. JNDI environment
 * declarations sit in one map keyed by element name and are reached through typed getters over
 * env. Security elements are kept in a list and also pushed into the lazily built WebAppType
 * binding. webApp and environment are transient, so after deserialization they are null and are
 * rebuilt empty on first use.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.xml.bind.JAXBElement;

import jeus.management.j2ee.servlet.RegistrationType;
import jeus.servlet.deployment.ConfigConstants;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.filter.FilterDef;
import jeus.xml.binding.j2ee.AdministeredObjectType;
import jeus.xml.binding.j2ee.ConnectionFactoryResourceType;
import jeus.xml.binding.j2ee.DataSourceType;
import jeus.xml.binding.j2ee.EjbLocalRefType;
import jeus.xml.binding.j2ee.EjbRefType;
import jeus.xml.binding.j2ee.EnvEntryType;
import jeus.xml.binding.j2ee.JmsConnectionFactoryType;
import jeus.xml.binding.j2ee.JmsDestinationType;
import jeus.xml.binding.j2ee.JndiNameType;
import jeus.xml.binding.j2ee.LifecycleCallbackType;
import jeus.xml.binding.j2ee.MailSessionType;
import jeus.xml.binding.j2ee.MessageDestinationRefType;
import jeus.xml.binding.j2ee.PersistenceContextRefType;
import jeus.xml.binding.j2ee.PersistenceUnitRefType;
import jeus.xml.binding.j2ee.ResourceEnvRefType;
import jeus.xml.binding.j2ee.ResourceRefType;
import jeus.xml.binding.j2ee.ServiceRefType;
import jeus.xml.binding.j2ee.WebAppType;

/**
 * What a web.xml, a web fragment (web-fragment.xml or the annotations of one jar) or the
 * container's common descriptor declares, and, after {@link #mergeWith(List)}, the whole
 * configuration the context deploys from. Declarations keep their order.
 */
public class WebAppDescriptor implements ConfigConstants, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 4.0 until setVersion is called; isMoreThan_2_4 and the empty web-app built by
	 * getWebApp both read these fields.
	 */
	private int majorVersion = 4;
	private int minorVersion = 0;
	private boolean metadataComplete;
	private boolean fragment;
	private boolean containerDescriptor;
	private String name;
	private String relativeJarPath;
	private String displayName;
	private String defaultContextPath;
	private String contextRequestEncoding;
	private String contextResponseEncoding;
	private boolean denyUncoveredHttpMethods;
	/**
	 * Not serialized; getWebApp builds an empty replacement whenever this is null, including after
	 * deserialization.
	 */
	private transient WebAppType webApp;

	private final Map<String, String> contextParams = new LinkedHashMap<>();
	/**
	 * Keyed by servlet name; a second declaration under the same name is folded into the first by
	 * addServletDescriptor instead of replacing it.
	 */
	private final Map<String, ServletDescriptor> servletDescriptors = new LinkedHashMap<>();
	/** servlet name to its url-patterns */
	private final Map<String, List<String>> servletMappings = new LinkedHashMap<>();
	private final Map<String, FilterDef> filterDefs = new LinkedHashMap<>();
	private final List<FilterMappingDescriptor> filterMappings = new ArrayList<>();
	private final List<ListenerDescriptor> listenerDescriptors = new ArrayList<>();
	/** locale to encoding */
	private final Map<String, String> localeEncodings = new HashMap<>();
	/** security-constraint, security-role and login-config elements as declared */
	private final List<JAXBElement<?>> securityElements = new ArrayList<>();
	private LoginConfig loginConfig;
	private JspConfigDescriptorImpl jspConfigDescriptor;
	/**
	 * Starts non-null; if a setter clears it, mergeWith creates a new empty one before merging
	 * into it.
	 */
	private WebCommonDescriptor webCommonDescriptor = new WebCommonDescriptor();
	private AbsoluteOrderingDescriptor absoluteOrderingDescriptor;
	private OrderingDescriptor orderingDescriptor;
	/** JNDI environment bindings by element name */
	private transient Map<String, List<Object>> environment = new HashMap<>();

	// ---- version, kind and identity

	public void setVersion(int major, int minor) {
		majorVersion = major;
		minorVersion = minor;
	}

	public int getEffectiveMajorVersion() {
		return majorVersion;
	}

	public int getEffectiveMinorVersion() {
		return minorVersion;
	}

	/** Whether the descriptor version is later than 2.4, so annotations and fragments apply. */
	public boolean isMoreThan_2_4() {
		// E.g. 2.4 gives false, while 2.5, 3.0 and 4.0 give true; any 1.x gives false.
		return majorVersion > 2 || (majorVersion == 2 && minorVersion > 4);
	}

	public boolean isMetadataComplete() {
		return metadataComplete;
	}

	public void setMetadataComplete(boolean metadataComplete) {
		this.metadataComplete = metadataComplete;
	}

	public void setFragment(boolean fragment) {
		this.fragment = fragment;
	}

	/** Marks the container's common descriptor, whose declarations belong to the container. */
	public void setContainerDescriptor(boolean containerDescriptor) {
		this.containerDescriptor = containerDescriptor;
	}

	/** The registration type of what this descriptor declares. */
	public RegistrationType getRegistrationType() {
		// The container flag is checked first, so a descriptor marked as both container and
		// fragment reports CONTAINER.
		if (containerDescriptor) {
			return RegistrationType.CONTAINER;
		}
		return fragment ? RegistrationType.WEB_FRAGMENT_XML : RegistrationType.WEB_XML;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRelativeJarPath() {
		return relativeJarPath;
	}

	public void setRelativeJarPath(String relativeJarPath) {
		this.relativeJarPath = relativeJarPath;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDefaultContextPath() {
		return defaultContextPath;
	}

	public void setDefaultContextPath(String defaultContextPath) {
		this.defaultContextPath = defaultContextPath;
	}

	public String getContextRequestEncoding() {
		return contextRequestEncoding;
	}

	public void setContextRequestEncoding(String encoding) {
		contextRequestEncoding = encoding;
	}

	public String getContextResponseEncoding() {
		return contextResponseEncoding;
	}

	public void setContextResponseEncoding(String encoding) {
		contextResponseEncoding = encoding;
	}

	public boolean isDenyUncoveredHttpMethods() {
		return denyUncoveredHttpMethods;
	}

	public void setDenyUncoveredHttpMethods(boolean denyUncoveredHttpMethods) {
		this.denyUncoveredHttpMethods = denyUncoveredHttpMethods;
	}

	/**
	 * The web-app binding the security service reads constraints, roles and login config from.
	 * It holds the security declarations of the merged fragments too. Without a web.xml it is an
	 * empty web-app of this descriptor's version.
	 */
	public WebAppType getWebApp() {
		// Built only on first request; the version string joins major and minor, e.g. "4.0" with
		// the defaults.
		if (webApp == null) {
			webApp = new WebAppType();
			webApp.setVersion(majorVersion + "." + minorVersion);
		}
		return webApp;
	}

	public void setWebApp(WebAppType webApp) {
		this.webApp = webApp;
	}

	// ---- declarations

	public Map<String, String> getContextParamDescriptors() {
		return contextParams;
	}

	public void addContextParam(String name, String value) {
		// Unlike mergeWith, which keeps the first value, a direct call replaces an existing value
		// for the same name.
		contextParams.put(name, value);
	}

	public Map<String, ServletDescriptor> getServletDescriptors() {
		return servletDescriptors;
	}

	public ServletDescriptor getServletDescriptor(String servletName) {
		return servletDescriptors.get(servletName);
	}

	/** A servlet declared again under the same name keeps what the first declaration set. */
	public void addServletDescriptor(String servletName, ServletDescriptor servletDescriptor) {
		ServletDescriptor existing = servletDescriptors.get(servletName);
		if (existing == null) {
			// The first declaration is stored as is; passing the same object again is ignored, so
			// a descriptor is never complemented with itself.
			servletDescriptors.put(servletName, servletDescriptor);
		} else if (existing != servletDescriptor) {
			existing.complementWith(servletDescriptor);
		}
	}

	public Map<String, List<String>> getServletMappings() {
		return servletMappings;
	}

	public void addServletMapping(String servletName, String urlPattern) {
		// Patterns keep declaration order and a pattern repeated for one servlet is dropped; the
		// same pattern under two servlets is only caught by afterMergeValidate.
		List<String> patterns = servletMappings.computeIfAbsent(servletName, k -> new ArrayList<>());
		if (!patterns.contains(urlPattern)) {
			patterns.add(urlPattern);
		}
	}

	public Map<String, FilterDef> getFilterDefs() {
		return filterDefs;
	}

	public void addFilterDef(String filterName, FilterDef filterDef) {
		// The first filter definition under a name wins, and a later one is dropped whole, its
		// class included.
		filterDefs.putIfAbsent(filterName, filterDef);
	}

	public List<FilterMappingDescriptor> getFilterMappings() {
		return filterMappings;
	}

	/**
	 * @param target       a url-pattern when isUrlPattern, else a servlet name
	 * @param dispatchers  none means REQUEST
	 */
	public void addFilterMapping(String filterName, String target, boolean isUrlPattern, DispatcherType... dispatchers) {
		// A call with no dispatchers passes an empty list and an explicit null array passes null;
		// FilterMappingDescriptor turns both into REQUEST.
		filterMappings.add(new FilterMappingDescriptor(filterName, target, isUrlPattern,
				dispatchers == null ? null : Arrays.asList(dispatchers)));
	}

	public List<ListenerDescriptor> getListenerDescriptors() {
		return listenerDescriptors;
	}

	/** A listener class already declared here is not added twice. */
	public void addListenerDescriptor(ListenerDescriptor listenerDescriptor) {
		for (ListenerDescriptor desc : listenerDescriptors) {
			// Matching is by exact class name and the earlier descriptor stays, keeping its
			// registration type; a listener with a null class is never matched, so each one is
			// added.
			if (desc.getListenerClass() != null && desc.getListenerClass().equals(listenerDescriptor.getListenerClass())) {
				return;
			}
		}
		listenerDescriptors.add(listenerDescriptor);
	}

	public void addLocaleEncoding(String locale, String encoding) {
		localeEncodings.put(locale, encoding);
	}

	/** The encoding mapped to the full locale name (e.g. ja_JP) or else to its language (ja). */
	public String getEncoding(String languageName, String localeFullName) {
		// The full locale name wins over the language, e.g. with only "ja" mapped, ("ja", "ja_JP")
		// returns the encoding of "ja".
		String encoding = localeFullName == null ? null : localeEncodings.get(localeFullName);
		if (encoding == null && languageName != null) {
			encoding = localeEncodings.get(languageName);
		}
		return encoding;
	}

	/** Keeps a security-constraint, security-role or login-config element as declared. */
	public void addSecurityElement(JAXBElement<?> element) {
		// Only recorded in the list here; mergeSecurity is what copies fragment elements into the
		// web-app binding.
		securityElements.add(element);
	}

	public LoginConfig getLoginConfig() {
		return loginConfig;
	}

	public void setLoginConfig(LoginConfig loginConfig) {
		this.loginConfig = loginConfig;
	}

	public JspConfigDescriptorImpl getJspConfigDescriptor() {
		return jspConfigDescriptor;
	}

	public void setJspConfigDescriptor(JspConfigDescriptorImpl jspConfigDescriptor) {
		this.jspConfigDescriptor = jspConfigDescriptor;
	}

	public WebCommonDescriptor getWebCommonDescriptor() {
		return webCommonDescriptor;
	}

	public void setWebCommonDescriptor(WebCommonDescriptor webCommonDescriptor) {
		this.webCommonDescriptor = webCommonDescriptor;
	}

	public AbsoluteOrderingDescriptor getAbsoluteOrderingDescriptor() {
		return absoluteOrderingDescriptor;
	}

	public void setAbsoluteOrderingDescriptor(AbsoluteOrderingDescriptor absoluteOrderingDescriptor) {
		this.absoluteOrderingDescriptor = absoluteOrderingDescriptor;
	}

	public OrderingDescriptor getOrderingDescriptor() {
		return orderingDescriptor;
	}

	public void setOrderingDescriptor(OrderingDescriptor orderingDescriptor) {
		this.orderingDescriptor = orderingDescriptor;
	}

	// ---- JNDI environment

	public void addEnvironmentEntry(String element, Object value) {
		env(element).add(value);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> env(String element) {
		// Null after deserialization because the field is transient, so it is recreated here
		// before use.
		if (environment == null) {
			environment = new HashMap<>();
		}
		// The cast is unchecked: each element name must only ever hold the type its getter
		// returns, since addEnvironmentEntry accepts any object and a mismatch fails only when the
		// typed list is read.
		return (List<T>) environment.computeIfAbsent(element, k -> new ArrayList<>());
	}

	public List<EnvEntryType> getEnvEntryTypes() {
		// Each typed getter returns the live list, creating an empty one when absent, so adding to
		// the result adds a declaration.
		return env(ENV_ENTRY);
	}

	public List<EjbRefType> getEjbRefTypes() {
		return env(EJB_REF);
	}

	public List<EjbLocalRefType> getEjbLocalRefTypes() {
		return env(EJB_LOCAL_REF);
	}

	public List<ServiceRefType> getServiceRefTypes() {
		return env(SERVICE_REF);
	}

	public List<ResourceRefType> getResourceRefTypes() {
		return env(RESOURCE_REF);
	}

	public List<ResourceEnvRefType> getResourceEnvRefTypes() {
		return env(RESOURCE_ENV_REF);
	}

	public List<MessageDestinationRefType> getMessageDestinationRefTypes() {
		return env(MESSAGE_DESTINATION_REF);
	}

	public List<PersistenceContextRefType> getPersistenceContextRefTypes() {
		return env(PERSISTENCE_CONTEXT_REF);
	}

	public List<PersistenceUnitRefType> getPersistenceUnitRefTypes() {
		return env(PERSISTENCE_UNIT_REF);
	}

	public List<LifecycleCallbackType> getPostConstructTypes() {
		return env(POST_CONSTRUCT);
	}

	public List<LifecycleCallbackType> getPreDestoryTypes() {
		return env(PRE_DESTROY);
	}

	public List<DataSourceType> getDataSources() {
		return env(DATA_SOURCE);
	}

	public List<MailSessionType> getMailSessions() {
		return env(MAIL_SESSION);
	}

	public List<JmsConnectionFactoryType> getJmsConnectionFactoryTypes() {
		return env(JMS_CONNECTION_FACTORY);
	}

	public List<JmsDestinationType> getJmsDestinationTypes() {
		return env(JMS_DESTINATION);
	}

	public List<ConnectionFactoryResourceType> getConnectionFactoryResourceTypes() {
		return env(CONNECTION_FACTORY);
	}

	public List<AdministeredObjectType> getAdministeredObjectTypes() {
		return env(ADMINISTERED_OBJECT);
	}

	// ---- validation and merge

	/**
	 * Checks that the given fragment or annotation descriptors do not contradict each other where
	 * this descriptor does not decide: a context-param, servlet or filter class, MIME mapping,
	 * error page or login-config declared differently by two of them and not here.
	 */
	public void validateWith(List<WebAppDescriptor> others) throws StartingException {
		// Each map records the first value a descriptor in the list gives a key, so later ones are
		// compared against that first value.
		Map<String, String> params = new HashMap<>();
		Map<String, String> servlets = new HashMap<>();
		Map<String, String> filters = new HashMap<>();
		Map<String, String> mimes = new HashMap<>();
		Map<String, String> errors = new HashMap<>();
		LoginConfig login = null;
		for (WebAppDescriptor other : others) {
			for (Map.Entry<String, String> param : other.contextParams.entrySet()) {
				// Keys declared here are skipped, since this descriptor's own value wins in
				// mergeWith whatever the others say.
				if (!contextParams.containsKey(param.getKey())) {
					checkSame(CONTEXT_PARAM, params, param.getKey(), param.getValue());
				}
			}
			for (ServletDescriptor servlet : other.servletDescriptors.values()) {
				if (!servletDescriptors.containsKey(servlet.getServletName())) {
					// A servlet is compared by its class, or by its JSP file when it has no class.
					checkSame(SERVLET, servlets, servlet.getServletName(),
							servlet.getServletClass() != null ? servlet.getServletClass() : servlet.getJspFile());
				}
			}
			for (Map.Entry<String, FilterDef> filter : other.filterDefs.entrySet()) {
				if (!filterDefs.containsKey(filter.getKey())) {
					checkSame(FILTER, filters, filter.getKey(), filter.getValue().getFilterClass());
				}
			}
			// MIME mappings and error pages come from the common part, so a descriptor without one
			// contributes neither.
			if (other.webCommonDescriptor != null) {
				for (Map.Entry<String, String> mime : other.webCommonDescriptor.getMimeMappings().entrySet()) {
					if (!webCommonDescriptor.getMimeMappings().containsKey(mime.getKey())) {
						checkSame(MIME_MAPPING, mimes, mime.getKey(), mime.getValue());
					}
				}
				for (Map.Entry<String, String> error : other.webCommonDescriptor.getErrorPages().entrySet()) {
					if (!webCommonDescriptor.getErrorPages().containsKey(error.getKey())) {
						checkSame(ERROR_PAGE, errors, error.getKey(), error.getValue());
					}
				}
			}
			// Only checked when this descriptor has no login-config: the first one found becomes
			// the reference, and a later one that differs by sameAs throws, e.g. FORM against
			// BASIC, or the same method with another realm.
			if (loginConfig == null && other.loginConfig != null) {
				if (login != null && !login.sameAs(other.loginConfig)) {
					throw new StartingException(LOGIN_CONFIG + ": " + login.getAuthMethod() + " <> "
							+ other.loginConfig.getAuthMethod());
				}
				login = other.loginConfig;
			}
		}
	}

	private static void checkSame(String element, Map<String, String> seen, String key, String value)
			throws StartingException {
		// putIfAbsent returns the earlier value, and an equal repeat passes; e.g. servlet s
		// declared with class A and then with B throws with the message "<element> s: A <> B".
		String previous = seen.putIfAbsent(key, value);
		if (previous != null && !previous.equals(value)) {
			throw new StartingException(element + " " + key + ": " + previous + " <> " + value);
		}
	}

	/**
	 * Adds the declarations of fragment or annotation descriptors, in list order. What is declared
	 * here wins: a servlet or filter of the same name keeps its declaration (a servlet takes the
	 * init params it lacks), the url-patterns of a servlet or filter mapped here are not
	 * extended, and an environment name declared here keeps its declaration. Everything else is
	 * added when not present yet.
	 */
	public void mergeWith(List<WebAppDescriptor> others) {
		// These sets are snapshots taken before merging, so only this descriptor's own mappings
		// and names block a fragment's; a mapping added from one fragment does not block the next.
		Set<String> mappedServlets = new HashSet<>(servletMappings.keySet());
		Set<String> declaredEnvNames = new HashSet<>();
		if (environment != null) {
			for (List<Object> declarations : environment.values()) {
				for (Object declaration : declarations) {
					// A declaration without a name adds null to the set, which the check further
					// down never consults for unnamed declarations.
					declaredEnvNames.add(envName(declaration));
				}
			}
		}
		Set<String> mappedFilters = new HashSet<>();
		for (FilterMappingDescriptor mapping : filterMappings) {
			mappedFilters.add(mapping.getFilterName());
		}
		for (WebAppDescriptor other : others) {
			// Skipping itself keeps this descriptor's own entries from being added a second time,
			// e.g. duplicate filter mappings.
			if (other == this) {
				continue;
			}
			for (Map.Entry<String, String> param : other.contextParams.entrySet()) {
				// Among fragments the first in list order wins a context-param, since later values
				// are ignored once a key exists.
				contextParams.putIfAbsent(param.getKey(), param.getValue());
			}
			for (Map.Entry<String, ServletDescriptor> servlet : other.servletDescriptors.entrySet()) {
				// A servlet already known here is complemented, so it gains only the class, init
				// params, run-as or multipart config it lacks.
				addServletDescriptor(servlet.getKey(), servlet.getValue());
			}
			for (Map.Entry<String, List<String>> mapping : other.servletMappings.entrySet()) {
				if (!mappedServlets.contains(mapping.getKey())) {
					for (String urlPattern : mapping.getValue()) {
						addServletMapping(mapping.getKey(), urlPattern);
					}
				}
			}
			for (Map.Entry<String, FilterDef> filter : other.filterDefs.entrySet()) {
				addFilterDef(filter.getKey(), filter.getValue());
			}
			for (FilterMappingDescriptor mapping : other.filterMappings) {
				// All mappings of a filter mapped here are skipped; otherwise mappings are
				// appended without deduplication, so two fragments mapping the same filter and
				// pattern add both.
				if (!mappedFilters.contains(mapping.getFilterName())) {
					filterMappings.add(mapping);
				}
			}
			for (ListenerDescriptor listener : other.listenerDescriptors) {
				addListenerDescriptor(listener);
			}
			for (Map.Entry<String, String> locale : other.localeEncodings.entrySet()) {
				localeEncodings.putIfAbsent(locale.getKey(), locale.getValue());
			}
			// Must run before the login-config is adopted below: mergeSecurity copies login-config
			// elements only while loginConfig is still null, so this order lets the adopting
			// fragment's own element reach the web-app.
			mergeSecurity(other);
			if (loginConfig == null) {
				// The first descriptor in list order that has a login-config supplies it, and
				// later ones are ignored.
				loginConfig = other.loginConfig;
			}
			if (other.jspConfigDescriptor != null) {
				if (jspConfigDescriptor == null) {
					// An empty jsp-config is created first so that the fragment's entries are
					// appended to an object this descriptor owns, not shared with the fragment.
					jspConfigDescriptor = new JspConfigDescriptorImpl();
				}
				jspConfigDescriptor.mergeWith(other.jspConfigDescriptor);
			}
			if (webCommonDescriptor == null) {
				webCommonDescriptor = new WebCommonDescriptor();
			}
			webCommonDescriptor.mergeWith(other.webCommonDescriptor);
			if (other.environment != null) {
				for (Map.Entry<String, List<Object>> entry : other.environment.entrySet()) {
					for (Object declaration : entry.getValue()) {
						String name = envName(declaration);
						// Declarations without a name, such as lifecycle callbacks, are always
						// added; a named one is skipped only when this descriptor declared that
						// name, so two fragments declaring the same name both add it.
						if (name == null || !declaredEnvNames.contains(name)) {
							env(entry.getKey()).add(declaration);
						}
					}
				}
			}
		}
	}

	/** The name an environment declaration binds (its one JndiNameType property); null for a lifecycle callback. */
	private static String envName(Object declaration) {
		// Scans the public methods for a no-argument one that returns a JndiNameType and reads the
		// value of the first one found.
		for (Method method : declaration.getClass().getMethods()) {
			if (method.getParameterCount() == 0 && JndiNameType.class.isAssignableFrom(method.getReturnType())) {
				try {
					JndiNameType name = (JndiNameType) method.invoke(declaration);
					// The name is trimmed, so " jdbc/ds " and "jdbc/ds" count as the same
					// declaration when names are compared.
					return name == null ? null : name.getValue().trim();
				} catch (ReflectiveOperationException e) {
					// A failing call counts as no name, so mergeWith treats the declaration as
					// unnamed and always adds it.
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Copies the security declarations of a fragment into the web-app the security service reads;
	 * its login-config only when none is declared yet.
	 */
	private void mergeSecurity(WebAppDescriptor other) {
		for (JAXBElement<?> element : other.securityElements) {
			// While no login-config is set, login-config elements pass as well; afterwards only
			// constraints and roles are copied.
			if (loginConfig == null || !LOGIN_CONFIG.equals(element.getName().getLocalPart())) {
				// getWebApp creates an empty web-app when there is none, so fragment security
				// still reaches the service without a web.xml.
				getWebApp().getModuleNameOrDescriptionAndDisplayName().add(element);
				securityElements.add(element);
			}
		}
	}

	/**
	 * Final checks on the merged configuration: every url-pattern is well formed, and no pattern
	 * is mapped to two servlets.
	 */
	public void afterMergeValidate() throws DescriptorException {
		// Maps each url-pattern to the first servlet that claims it, so a second servlet claiming
		// it is reported by name.
		Map<String, String> patternOwners = new HashMap<>();
		for (Map.Entry<String, List<String>> mapping : servletMappings.entrySet()) {
			for (String urlPattern : mapping.getValue()) {
				checkUrlPattern(SERVLET_MAPPING, urlPattern);
				// A pattern repeated for the same servlet cannot reach here, because
				// addServletMapping drops it; e.g. "/a" under s1 and s2 throws with both names.
				String owner = patternOwners.putIfAbsent(urlPattern, mapping.getKey());
				if (owner != null && !owner.equals(mapping.getKey())) {
					throw new DescriptorException(SERVLET_MAPPING + " " + urlPattern + ": " + owner + ", " + mapping.getKey());
				}
			}
		}
		for (FilterMappingDescriptor mapping : filterMappings) {
			// Mappings by servlet name are not checked here, only url-patterns.
			if (mapping.isUrlPattern()) {
				checkUrlPattern(FILTER_MAPPING, mapping.getUrlPattern());
			}
		}
	}

	/** "", "/...", "/.../*" or "*.ext"; a '*' anywhere else is not allowed. */
	static void checkUrlPattern(String element, String urlPattern) throws DescriptorException {
		boolean valid;
		if (urlPattern == null) {
			valid = false;
		} else if (urlPattern.startsWith("*.")) {
			// E.g. "*.jsp" is valid, while "*.a/b" and "*.j*p" are not.
			valid = urlPattern.indexOf('/') < 0 && urlPattern.indexOf('*', 1) < 0;
		} else if (urlPattern.startsWith("/")) {
			int star = urlPattern.indexOf('*');
			valid = star < 0 || (urlPattern.endsWith("/*") && star == urlPattern.length() - 1);
		} else {
			// Any other form is valid only as the empty string, so "a" and "*" throw.
			valid = urlPattern.isEmpty();
		}
		if (!valid) {
			throw new DescriptorException(element + ": " + urlPattern);
		}
	}
}
