/*
 * Holds the file paths of the standard web descriptors and the element names of web.xml as string
 * constants; ConfigUtil implements this interface so it can use them unqualified.
 */
package jeus.servlet.deployment;

/**
 * Names of the standard web descriptors and of their elements, as the descriptor readers use
 * them.
 */
public interface ConfigConstants {
	/**
	 * ConfigUtil.readWebAppDescriptor resolves this against the module's document base and reads
	 * it after JSP_MAP_XML, so its settings are applied over those of the jsp map.
	 */
	String WEB_XML = "WEB-INF/web.xml";
	/**
	 * Used instead of WEB_XML for a system config, resolved against the config folder itself
	 * rather than against a WEB-INF folder below it.
	 */
	String SYSTEM_WEB_XML = "web.xml";
	/**
	 * Read only for a module, never for a system config; when the file is there, it gives the
	 * starting descriptor that web.xml then configures.
	 */
	String JSP_MAP_XML = "WEB-INF/jeus_jspmap.xml";
	/**
	 * ConfigUtil splits this at its first slash into the folder META-INF and the file name
	 * web-fragment.xml to look it up inside a library jar.
	 */
	String WEB_FRAGMENT_XML = "META-INF/web-fragment.xml";

	String NAME = "name";
	String MODULE_NAME = "module-name";
	String DISPLAY_NAME = "display-name";
	String DISTRIBUTABLE = "distributable";
	String CONTEXT_PARAM = "context-param";
	String FILTER = "filter";
	String FILTER_MAPPING = "filter-mapping";
	String LISTENER = "listener";
	String SERVLET = "servlet";
	String SERVLET_MAPPING = "servlet-mapping";
	String SESSION_CONFIG = "session-config";
	String MIME_MAPPING = "mime-mapping";
	String WELCOME_FILE_LIST = "welcome-file-list";
	String ERROR_PAGE = "error-page";
	String JSP_CONFIG = "jsp-config";
	String SECURITY_CONSTRAINT = "security-constraint";
	String LOGIN_CONFIG = "login-config";
	String SECURITY_ROLE = "security-role";
	String LOCALE_ENCODING_MAPPING_LIST = "locale-encoding-mapping-list";
	String DEFAULT_CONTEXT_PATH = "default-context-path";
	String REQUEST_CHARACTER_ENCODING = "request-character-encoding";
	String RESPONSE_CHARACTER_ENCODING = "response-character-encoding";
	String DENY_UNCOVERED_HTTP_METHODS = "deny-uncovered-http-methods";
	String ABSOLUTE_ORDERING = "absolute-ordering";
	/**
	 * ConfigUtil also uses this as the first word of the message thrown when fragment orderings
	 * form a cycle, followed by the names of the fragments left unsorted.
	 */
	String ORDERING = "ordering";

	/**
	 * Each constant from here down to ADMINISTERED_OBJECT is one of the entries of
	 * ENVIRONMENT_ELEMENTS.
	 */
	String ENV_ENTRY = "env-entry";
	String EJB_REF = "ejb-ref";
	String EJB_LOCAL_REF = "ejb-local-ref";
	String SERVICE_REF = "service-ref";
	String RESOURCE_REF = "resource-ref";
	String RESOURCE_ENV_REF = "resource-env-ref";
	String MESSAGE_DESTINATION_REF = "message-destination-ref";
	String PERSISTENCE_CONTEXT_REF = "persistence-context-ref";
	String PERSISTENCE_UNIT_REF = "persistence-unit-ref";
	String POST_CONSTRUCT = "post-construct";
	String PRE_DESTROY = "pre-destroy";
	String DATA_SOURCE = "data-source";
	String JMS_CONNECTION_FACTORY = "jms-connection-factory";
	String JMS_DESTINATION = "jms-destination";
	String MAIL_SESSION = "mail-session";
	String CONNECTION_FACTORY = "connection-factory";
	String ADMINISTERED_OBJECT = "administered-object";

	/** The JNDI environment elements, kept as their bindings. */
	String[] ENVIRONMENT_ELEMENTS = { ENV_ENTRY, EJB_REF, EJB_LOCAL_REF, SERVICE_REF, RESOURCE_REF, RESOURCE_ENV_REF,
			MESSAGE_DESTINATION_REF, PERSISTENCE_CONTEXT_REF, PERSISTENCE_UNIT_REF, POST_CONSTRUCT, PRE_DESTROY,
			DATA_SOURCE, JMS_CONNECTION_FACTORY, JMS_DESTINATION, MAIL_SESSION, CONNECTION_FACTORY,
			ADMINISTERED_OBJECT };
}
