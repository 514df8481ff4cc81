/*
 * Holds the web container's tunable options as typed property entries: one public field per
 * option, paired with a constant that holds its key string. Construction runs four setters that
 * create each entry with its built-in default. Only the container-level group gets an explicit
 * container scope. init then layers values over those defaults. Entries from
 * previousChangedProperties are applied first. Then system properties (gathered only when the
 * current scope is container) and the user-supplied properties are applied, each only where the
 * entry's scope can be overridden from currentScope. Entries are found by reflection over the
 * runtime class's public fields, so any public field of a PropertyEntry type takes part without
 * being registered anywhere. A few dependent values are normalized at the end of init.
 */
package jeus.servlet.property;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusBootstrapPropertyValues;
import jeus.xml.binding.jeusDD.PropertiesType;
import jeus.xml.binding.jeusDD.PropertyType;

/**
 * Abstract, so instances come only from subclasses. Each instance owns its own entries, except the
 * static J2EE_COMPATIBLE, which all instances share.
 */
public abstract class WebProperties {

	/**
	 * Used only by init, to report keys that the scope check rejected and keys that match no
	 * entry.
	 */
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.property");

	/**
	 * Applied first in init with no scope check, so these values replace defaults unconditionally.
	 * Only the public constructor fills it.
	 */
	public final HashMap<String, String> previousChangedProperties = new HashMap<String, String>();
	/**
	 * Filled by init with system properties and user properties. After init it holds the keys that
	 * were applied plus the keys that matched no entry; keys refused by the scope check are
	 * removed.
	 */
	public final HashMap<String, String> currentChangedProperties = new HashMap<String, String>();

	/**
	 * init compares this with SCOPE_CONTAINER and passes it to canOverride. Nothing in this class
	 * assigns it, so its value at the time init is called decides what gets applied.
	 */
	protected PropertyScope currentScope;

	public PropertyEntryBoolean COLLECT_STATISTICS;
	/**
	 * Entry defaults to true and is one of the container-scoped entries set up in
	 * setContainerLevelProperties.
	 */
	public final static String COLLECT_STATISTICS_NAME = "jeus.servlet.collecStatistics";

	// if this value is 0, big byte array will not be divided.
	public PropertyEntryInteger BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR;
	/**
	 * Default is 131072 (128 * 1024), set with container scope in setContainerLevelProperties.
	 */
	public final static String BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR_NAME = "jeus.servlet.io.bigByteArrayDividingWriteFactor";

	// when true, call '.remove()' whenever it is required
	public PropertyEntryBoolean PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK;
	/**
	 * Default false, container scope.
	 */
	public final static String PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK_NAME = "jeus.servlet.prevent-forcibly-threadlocal-memoryleak";

	// when true, '\r\n\n' is considered as header separator
	public PropertyEntryBoolean IGNORE_MULTILINE_HEADER;
	/**
	 * Default false, container scope.
	 */
	public final static String IGNORE_MULTILINE_HEADER_NAME = "jeus.servlet.http.ignoreMultiLineHeader";

	public PropertyEntryBoolean USE_CASE_INSENSITIVE_FILE_SYSTEM;
	public final static String USE_CASE_INSENSITIVE_FILE_SYSTEM_NAME = "jeus.servlet.useCaseInsensitiveFileSystem";

	// when true, servlet 2.3 spec class loader model is applied
	public PropertyEntryBoolean SERVLET23_CLASSLOADER_MODEL;
	/**
	 * Default false; open(false) is applied in setCompatibilityProperties.
	 */
	public final static String SERVLET23_CLASSLOADER_MODEL_NAME = "jeus.servlet.classloader.spec23";

	// when true, "Server" header is included in response
	public PropertyEntryBoolean RESPONSE_HEADER_INCLUDE_SERVER_INFO;
	/**
	 * Default false; this entry gets no explicit scope.
	 */
	public final static String RESPONSE_HEADER_INCLUDE_SERVER_INFO_NAME = "jeus.servlet.response.header.serverInfo";

	// if this value is true, simulate response to the same http version to requested one, else 1.1
	public PropertyEntryBoolean USE_HTTP_REQUEST_VERSION_FOR_RESPONSE;
	public final static String USE_HTTP_REQUEST_VERSION_FOR_RESPONSE_NAME = "jeus.servlet.response.useRequestHttpVersion";

	// if this flag is true, classes of the servlet API may be loaded by each context.
	public PropertyEntryBoolean ALLOW_LOADING_SERVLET_API_CLASS;
	public final static String ALLOW_LOADING_SERVLET_API_CLASS_NAME = "jeus.servlet.classloader.allowServletAPI";

	public PropertyEntryBoolean FORWARD_FILENOTFOUND;
	/**
	 * Default true, unlike most boolean entries here. The key is a distinct string from
	 * J2EE_COMPATIBLE_NAME even though it shares the same prefix.
	 */
	public final static String FORWARD_FILENOTFOUND_NAME = "jeus.webcontainer.j2ee.compatible.forward";

	// when true, header and contents will be ordered by flush() called times
	public PropertyEntryBoolean ENSURE_CONTENT_ORDER;
	public final static String ENSURE_CONTENT_ORDER_NAME = "jeus.servlet.out.ensureContentOrder";

	public PropertyEntryBoolean ENSURE_CONTENT_LENGTH;
	public final static String ENSURE_CONTENT_LENGTH_NAME = "jeus.servlet.ensure.contentlength";

	// init process
	public static void initSystemProperty() {
		JeusBootstrapPropertyValues.getSystemProperty(COLLECT_STATISTICS_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(RETURN_EMPTY_COOKIE_ARRAY_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(RETURN_DECOED_REQUEST_URI_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(URL_ENCODE_JSP_PARAM_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(SERVLET23_CLASSLOADER_MODEL_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ENFORCE_JSP_RECOMPILE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(RESPONSE_HEADER_INCLUDE_SERVER_INFO_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(USE_HTTP_REQUEST_VERSION_FOR_RESPONSE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ALLOW_LOADING_SERVLET_API_CLASS_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JASPER_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(EVALUATE_BODY_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(FORWARD_FILENOTFOUND_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_NO_PACKAGE_PREFIX_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ENSURE_CONTENT_ORDER_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ENSURE_CONTENT_LENGTH_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(RELATIVE_PATH_IN_URL_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(URL_ALLOW_DOTDOT_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(J2EE_COMPATIBLE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ENFORCE_RELOADING_NATIVE_LIBRARIES_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_ENABLE_RELOAD_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(COOKIE_VERSION0_STYLE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_INCLUDE_FLUSH_ENABLE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(REQUEST_GET_REMOTE_HOST_ENABLE_DNS_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(WELCOMEFILE_SENDREDIRECT_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(PERSISTENT_CONTEXT_ATTRIBUTE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(FORWARD_KEEP_ORIGINAL_QUERY_STRING_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(INCLUDE_KEEP_ORIGINAL_QUERY_STRING_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(MAX_JSPCOUNT_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_COMPILE_RETRYCOUNT_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(WEBTOB_SUSPEND_COMMAND_TIMEOUT_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_PRINT_NULL_AS_EMPTY_STRING_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_JSPWRITER_DEFAULT_NULL_STRING_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(DEFAULT_CONTENT_TYPE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(RESPONSE_HEADER_ENCODING_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(IGNORE_RESOURCE_FILENAME_CASE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_IGNORE_FILENAME_CASE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_COMPILE_DELAY_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_COMPILE_DELAY_COMPATIBLE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(USE_POSTDATA_PARSING_FOR_SPEC_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ALLOW_RESPONSE_WRITE_AFTER_FORWARD_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_IGNORE_TAGLIB_SETTER_NAME_CASE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(GETQUERY_ENCODING_ENABLED_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(VALIDATE_WEB_XML_2_5_CHANGES_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_CONCURRENT_JAVA_COMPILE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_IGNORE_FILENAME_CASE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(SCAN_SERVLET_CONTAINER_INITIALIZERS_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(FORCE_STANDARD_SESSION_MANAGER_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(V6_COMPATIABLE_FORCED_RESPONSE_ENCODING_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JEUS_APPLICATION_LOGIN_KEY_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JEUS_APPLICATION_LOGIN_FORCIBLY_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(CALL_ACTIVATION_LISTENER_IF_SERIALIZE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(IGNORE_MULTILINE_HEADER_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(SORT_JAR_FILES_IN_WEBINF_LIB_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(PREVENT_BYTE_ORDER_MARK_JSP_FILE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(USE_CASE_INSENSITIVE_FILE_SYSTEM_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ALLOW_ONLY_STANDARDIZED_METHOD_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(DISABLE_REQUEST_FINISH_CHECK_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(TEMP_DIR_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_DEVELOPMENT_MODE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(SET_JESSIONID_URL_ENCODED_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_COMPILE_CONCURRENCY_LEVEL_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(SHOW_DEFAULT_PORT_IN_REQUEST_URL_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(USE_RESET_CHARACTER_ENCODING_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(SET_PERCENT_ENCODING_IN_LOCATION_HEADER_WHEN_REDIRECT_RESPONSE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(FORCE_CHUNKED_RESPONSE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_CUSTOM_SUPERCLASS_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_ADD_CLASSPATH_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(JSP_REMOVE_CLASSPATH_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(SCAN_TLD_EXCEPT_WEBINF_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(USE_RELATIVE_URI_LOCATION_HEADER_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ALLOW_GETWRITER_AND_GETOUTPUTSTREAM_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(FORCE_FLUSH_BUFFER_WHEN_INTERNAL_SERVER_ERROR_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(CHECK_PATH_STARTWITH_SLASH_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(CHECK_ADAPTOR_SET_BEFORE_SETTING_BUFFER_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(SET_SENDREDIRECT_STATUS_CODE_301_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(CHECK_USERDATACONSTRAINT_TRANSPORTGUARANTEE_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(IGNORE_JSP_NOT_CONFIGURED_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ENFORCE_ADD_JSFLIBS_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(J_SECURITY_CHECK_MANDATORY_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ALLOW_REUSE_INPUTSTREAM_AFTER_GETPARAMETER_CALLED_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY_NAME);
		JeusBootstrapPropertyValues.getSystemProperty(UNESCAPE_JAVASCRIPT_ESCAPED_PARAMETER_NAME);
	};

	/**
	 * Static, so every construction of any WebProperties replaces this shared entry in
	 * setContainerLevelProperties, and all instances then see the most recently built entry. The
	 * literal key must stay equal to J2EE_COMPATIBLE_NAME.
	 */
	public static PropertyEntryBoolean J2EE_COMPATIBLE = new PropertyEntryBoolean("jeus.webcontainer.j2ee.compatible", false);
	static {
		// Gives the shared entry container scope even before any instance is constructed.
		J2EE_COMPATIBLE.scope(PropertyScope.SCOPE_CONTAINER);
	}
	public final static String J2EE_COMPATIBLE_NAME = "jeus.webcontainer.j2ee.compatible";

	// false by default. when true, version-0 style cookies are used.
	public PropertyEntryBoolean COOKIE_VERSION0_STYLE;
	/**
	 * Default false; no explicit scope.
	 */
	public final static String COOKIE_VERSION0_STYLE_NAME = "jeus.servlet.response.cookie.version0Style";

	public PropertyEntryBoolean REQUEST_GET_REMOTE_HOST_ENABLE_DNS;
	/**
	 * Default true, container scope.
	 */
	public final static String REQUEST_GET_REMOTE_HOST_ENABLE_DNS_NAME = "jeus.servlet.request.enableDns";

	// when true, welcome-file will be applied by sendRedirect
	public PropertyEntryBoolean WELCOMEFILE_SENDREDIRECT;
	public final static String WELCOMEFILE_SENDREDIRECT_NAME = "jeus.servlet.welcomefile.sendRedirect";

	// When true, context-attribute will be saved serialized.
	public PropertyEntryBoolean PERSISTENT_CONTEXT_ATTRIBUTE;
	public final static String PERSISTENT_CONTEXT_ATTRIBUTE_NAME = "jeus.servlet.context.attribute.serialize";

	public PropertyEntryString RELATIVE_PATH_IN_URL;
	/**
	 * Default is the string "replace", container scope.
	 */
	public final static String RELATIVE_PATH_IN_URL_NAME = "jeus.servlet.request.url.relativePathInURL";

	// validate whether ".." pattern exists in url when entered url decoded status and not validate otherwise(true/false)
	@Deprecated
	public PropertyEntryBoolean URL_ALLOW_DOTDOT;
	/**
	 * Default false; open(false) is applied in setCompatibilityProperties.
	 */
	public final static String URL_ALLOW_DOTDOT_NAME = "jeus.servlet.request.url.allowDotDot";

	public PropertyEntryBoolean FORWARD_KEEP_ORIGINAL_QUERY_STRING;
	public final static String FORWARD_KEEP_ORIGINAL_QUERY_STRING_NAME = "jeus.servlet.keep-original-query-string-on-forward";

	public PropertyEntryBoolean INCLUDE_KEEP_ORIGINAL_QUERY_STRING;
	public final static String INCLUDE_KEEP_ORIGINAL_QUERY_STRING_NAME = "jeus.servlet.keep-original-query-string-on-include";

	// when true, resource file names in URL are matched ignoring case
	public PropertyEntryBoolean IGNORE_RESOURCE_FILENAME_CASE;
	public final static String IGNORE_RESOURCE_FILENAME_CASE_NAME = "jeus.servlet.resource.ignore-filename-case";

	public PropertyEntryLong WEBTOB_SUSPEND_COMMAND_TIMEOUT;
	/**
	 * Default 120000L, container scope.
	 */
	public final static String WEBTOB_SUSPEND_COMMAND_TIMEOUT_NAME = "jeus.servlet.webadmin.suspendCmd.tmout";

	public PropertyEntryString DEFAULT_CONTENT_TYPE;
	/**
	 * Default null. init turns a configured "" or any casing of "null" back into null.
	 */
	public final static String DEFAULT_CONTENT_TYPE_NAME = "jeus.servlet.response.defaultContentType";

	public PropertyEntryString RESPONSE_HEADER_ENCODING;
	/**
	 * Default null.
	 */
	public final static String RESPONSE_HEADER_ENCODING_NAME = "jeus.servlet.response.header.encoding";

	public PropertyEntryBoolean RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET;
	/**
	 * Default true.
	 */
	public final static String RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET_NAME = "jeus.servlet.response.header.include-content-type-charset";

	// if true, jeus parses postdata when getParameter, getInputStream is called in POST request
	public PropertyEntryBoolean USE_POSTDATA_PARSING_FOR_SPEC;
	/**
	 * Default true.
	 */
	public final static String USE_POSTDATA_PARSING_FOR_SPEC_NAME = "jeus.servlet.postdataParsingForSPEC";

	// If true, allows writing into response when forward is already called.
	public PropertyEntryBoolean ALLOW_RESPONSE_WRITE_AFTER_FORWARD;
	public final static String ALLOW_RESPONSE_WRITE_AFTER_FORWARD_NAME = "jeus.servlet.response.allow-write-after-forward";

	public PropertyEntryBoolean GETQUERY_ENCODING_ENABLED;
	/**
	 * Default false; open(false) is applied in setCompatibilityProperties.
	 */
	public final static String GETQUERY_ENCODING_ENABLED_NAME = "jeus.servlet.query.encoding.Enabled";

	// when true, web.xml is revieved to meet the spec 2.5
	public PropertyEntryBoolean VALIDATE_WEB_XML_2_5_CHANGES;
	/**
	 * Default true, container scope.
	 */
	public final static String VALIDATE_WEB_XML_2_5_CHANGES_NAME = "jeus.servlet.validate-2_5-web-xml-changes";

	// when true, web container initializers scanning is enabled
	public PropertyEntryBoolean SCAN_SERVLET_CONTAINER_INITIALIZERS;
	/**
	 * Default true.
	 */
	public final static String SCAN_SERVLET_CONTAINER_INITIALIZERS_NAME = "jeus.servlet.scan-servlet-container-initializers";

	// when given request has no cookie, it returns an empty size of cookie array instead of null.
	@Deprecated
	public PropertyEntryBoolean RETURN_EMPTY_COOKIE_ARRAY;
	@Deprecated
	public final static String RETURN_EMPTY_COOKIE_ARRAY_NAME = "jeus.servlet.request.returnEmptyCookieArray";

	// when true, return decoded requesturi
	public PropertyEntryBoolean RETURN_DECOED_REQUEST_URI;
	public final static String RETURN_DECOED_REQUEST_URI_NAME = "jeus.servlet.request.returnDecodedRequestURI";

	public PropertyEntryBoolean FORCE_STANDARD_SESSION_MANAGER;
	/**
	 * Default false; open(false) is applied in setWebAppLevelProperties.
	 */
	public final static String FORCE_STANDARD_SESSION_MANAGER_NAME = "jeus.sessionmanager.standard";

	public PropertyEntryBoolean APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE;
	/**
	 * Default true, unlike the other encoding-related compatibility entries.
	 */
	public final static String APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE_NAME = "jeus.servlet.response.applyContentLanguageProperlyWithSetLocaleAPI";

	public PropertyEntryBoolean V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING;
	public final static String V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING_NAME = "jeus.servlet.request.6CompatibleSetCharacterEncoding";

	public PropertyEntryBoolean V6_COMPATIABLE_RESPONSE_FORCED_ENCODING;
	public final static String V6_COMPATIABLE_FORCED_RESPONSE_ENCODING_NAME = "jeus.servlet.response.6CompatibleForcedEncoding";

	public PropertyEntryBoolean V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING;
	public final static String V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING_NAME = "jeus.servlet.response.6CompatibleSetCharacterEncoding";

	// decides whether filters are applied for welcome file request
	public PropertyEntryBoolean WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER;
	public final static String WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER_NAME = "jeus.servlet.filter.applyOnWelcomeFileRequest";

	// Specifiying order of jar files under WEB_INF/lib
	public PropertyEntryString SORT_JAR_FILES_IN_WEBINF_LIB;
	/**
	 * Default null.
	 */
	public final static String SORT_JAR_FILES_IN_WEBINF_LIB_NAME = "jeus.servlet.sortWebinfLibraries";

	public PropertyEntryBoolean IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING;
	public final static String IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING_NAME = "jeus.servlet.ignoreWebComponentFailureWhenDeploying";

	// add an option to handle metadata-complete deployments
	public PropertyEntryBoolean USE_METADATA_COMPLETE_DEPLOY;
	public final static String USE_METADATA_COMPLETE_DEPLOY_NAME = "jeus.servlet.useMetadataCompleteDeploy";
	
	// Arrange the login key per application so that we can use multiple application login mechanism.
	public PropertyEntryString JEUS_APPLICATION_LOGIN_KEY;
	/**
	 * Default string is "JEUS_LOGIN_KEY".
	 */
	public final static String JEUS_APPLICATION_LOGIN_KEY_NAME = "jeus.application.login.key";
	// enable url re-write mechanism for JSESSIONID	
	public PropertyEntryBoolean SET_JSESSIONID_URL_ENCODED;
	/**
	 * The key constant's identifier differs from the entry field's identifier; both are used as
	 * written. Default false, container scope.
	 */
	public final static String SET_JESSIONID_URL_ENCODED_NAME = "jeus.servlet.allowUrlEncodeJsessionid";
	// call activation listener when session is serialized
	public PropertyEntryBoolean CALL_ACTIVATION_LISTENER_IF_SERIALIZE;
	public final static String CALL_ACTIVATION_LISTENER_IF_SERIALIZE_NAME = "jeus.servlet.session.callActivationListenerIfSerialize";

	public PropertyEntryBoolean JEUS_APPLICATION_LOGIN_FORCIBLY;
	public final static String JEUS_APPLICATION_LOGIN_FORCIBLY_NAME = "jeus.application.login.forcibly";
	
	// invalidate session when 0 is used as timeout value in setMaxInactiveInterval
	public PropertyEntryBoolean JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO;
	public final static String JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO_NAME = "jeus.servlet.session.invalidateBySetMaxInactiveIntervalZero";
	
	public PropertyEntryBoolean DISABLE_REQUEST_FINISH_CHECK;
	public final static String DISABLE_REQUEST_FINISH_CHECK_NAME = "jeus.servlet.engine.disableRequestFinishCheck";
	
	// when true, response is sent with chunked Transfer-Encoding
	public PropertyEntryBoolean FORCE_CHUNKED_RESPONSE;
	public final static String FORCE_CHUNKED_RESPONSE_NAME = "jeus.servlet.response.forceChunkedResponse";
	
	// tempDir
	public PropertyEntryString TEMP_DIR;
	public final static String TEMP_DIR_NAME = "jeus.servlet.tempDir";

	@Deprecated
	public PropertyEntryBoolean JASPER;
	@Deprecated	
	public final static String JASPER_NAME = "jeus.servlet.jsp.modern";

	// when this value is true, it makes the best effort to reload changed native libraries within JSP pages.
	// that is, call the system gc at the time of jsp's reloading.
	public PropertyEntryBoolean ENFORCE_RELOADING_NATIVE_LIBRARIES;
	public final static String ENFORCE_RELOADING_NATIVE_LIBRARIES_NAME = "jeus.servlet.jsp.helpReloadNativeLibrariesByCallingSystemGC";

	// When jsp page changes, enable recompile it.
	public PropertyEntryBoolean JSP_ENABLE_RELOAD;
	/**
	 * Default true.
	 */
	public final static String JSP_ENABLE_RELOAD_NAME = "jeus.servlet.jsp.reload";
	
	// When enabled, all JSP pages in the context will be compiled on deployment or next request evenif JspC not applied
	public PropertyEntryBoolean JSP_ENABLE_PRECOMPILE;
	/**
	 * Default true. This key is not among those passed to getSystemProperty in initSystemProperty,
	 * but init still reads it from system properties through reflection.
	 */
	public final static String JSP_ENABLE_PRECOMPILE_NAME = "jeus.servlet.jsp.precompile";

	// Calls 'flush' when jsp:include tag.
	public PropertyEntryBoolean JSP_INCLUDE_FLUSH_ENABLE;
	public final static String JSP_INCLUDE_FLUSH_ENABLE_NAME = "jeus.servlet.jsp.include.enableFlush";

	// Enable/disable default page directive setting in JSP body
	public PropertyEntryBoolean DEFAULT_PAGE_DIRECTIVE;
	public final static String DEFAULT_PAGE_DIRECTIVE_NAME = "jeus.servlet.jsp.default-page-directive";

	// Paramater given to <jsp:attribute> is defined as string. So even if <jsp:attribute> has nested custom tag, its body is interpreted as string.
	// If this flag is given, nested custom tag in <jsp:attribute> is evaluated and given parameter to attribute.
	public PropertyEntryBoolean EVALUATE_BODY;
	public final static String EVALUATE_BODY_NAME = "jeus.servlet.jsp.willing-to-evaluate-body";

	public PropertyEntryBoolean JSP_NO_PACKAGE_PREFIX;
	public final static String JSP_NO_PACKAGE_PREFIX_NAME = "jeus.servlet.jsp.noPackagePrefix";

	public PropertyEntryBoolean URL_ENCODE_JSP_PARAM;
	public final static String URL_ENCODE_JSP_PARAM_NAME = "jeus.servlet.jsp.jspParam.urlEncode";

	public PropertyEntryBoolean ENFORCE_JSP_RECOMPILE;
	public final static String ENFORCE_JSP_RECOMPILE_NAME = "jeus.servlet.jsp.enforceJspRecompile";

	public PropertyEntryLong JSP_COMPILE_DELAY;
	/**
	 * Default 0L. The deprecated JSP_COMPILE_DELAY_COMPATIBLE is a separate entry with its own
	 * key, and init does not reconcile the two.
	 */
	public final static String JSP_COMPILE_DELAY_NAME = "jeus.servlet.jsp.compile.delay";
	// deprecated alternative
	@Deprecated
	public PropertyEntryLong JSP_COMPILE_DELAY_COMPATIBLE;
	@Deprecated	
	public final static String JSP_COMPILE_DELAY_COMPATIBLE_NAME = "jeus.jsp.compile.delay";

	public PropertyEntryInteger MAX_JSPCOUNT;
	/**
	 * Default 0, container scope. init raises any negative value to 0.
	 */
	public final static String MAX_JSPCOUNT_NAME = "jeus.servlet.loader.jspcount";

	// If this value is greater than 1, compile retry feature is enabled (for jsp file compile)
	public PropertyEntryInteger JSP_COMPILE_RETRYCOUNT;
	/**
	 * Default 2. init resets negative values to 1, but 0 is left as 0.
	 */
	public final static String JSP_COMPILE_RETRYCOUNT_NAME = "jeus.servlet.jsp.compile.retrycount";

	// when this flag is true, server will print as "" instead of null
	public PropertyEntryBoolean JSP_PRINT_NULL_AS_EMPTY_STRING;
	/**
	 * When this ends up true, init overwrites JSP_JSPWRITER_DEFAULT_NULL_STRING with "" after all
	 * values are applied, so a configured null string is discarded.
	 */
	public final static String JSP_PRINT_NULL_AS_EMPTY_STRING_NAME = "jeus.servlet.jsp.print.null.as.emptystring";

	// default null string when jsp print null
	public PropertyEntryString JSP_JSPWRITER_DEFAULT_NULL_STRING;
	/**
	 * Default is the four-character string "null", not a null reference.
	 */
	public final static String JSP_JSPWRITER_DEFAULT_NULL_STRING_NAME = "jeus.servlet.jsp.jspwriter.null";
	
	public PropertyEntryBoolean JSP_IGNORE_TAGLIB_SETTER_NAME_CASE;
	public final static String JSP_IGNORE_TAGLIB_SETTER_NAME_CASE_NAME = "jeus.servlet.jsp.ignore-taglib-setter-name-case";
	
	public PropertyEntryBoolean JSP_IGNORE_FILENAME_CASE;
	public final static String JSP_IGNORE_FILENAME_CASE_NAME = "jeus.servlet.jsp.ignore-filename-case";

	public PropertyEntryBoolean JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD;
	public final static String JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD_NAME = "jeus.servlet.jsp.enforce-parent-page-encoding-to-child";
	
	public PropertyEntryBoolean JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION;
	public final static String JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION_NAME = "jeus.servlet.jsp.assure-utf8-file-encoding-detection";
	
	// single-threaded compilation is used when false (the default)
	public PropertyEntryBoolean JSP_CONCURRENT_JAVA_COMPILE;
	public final static String JSP_CONCURRENT_JAVA_COMPILE_NAME = "jeus.servlet.jsp.compile-java-source-concurrently";

	// disable self-closing tag for JSP compiler
	public PropertyEntryBoolean JSP_DISABLE_SELF_CLOSING;
	public final static String JSP_DISABLE_SELF_CLOSING_NAME = "jeus.servlet.jsp.ignore-self-closing";
	
	public PropertyEntryBoolean PREVENT_BYTE_ORDER_MARK_JSP_FILE;
	public final static String PREVENT_BYTE_ORDER_MARK_JSP_FILE_NAME = "jeus.servlet.jsp.preventByteOrderMarkJspFileByForcedResponseEncoding"; 
	
	public PropertyEntryBoolean ALLOW_ONLY_STANDARDIZED_METHOD;
	public final static String ALLOW_ONLY_STANDARDIZED_METHOD_NAME = "jeus.servlet.jsp.allowOnlyStandardizedMethod";
	
	public PropertyEntryBoolean JSP_DEVELOPMENT_MODE;
	public final static String JSP_DEVELOPMENT_MODE_NAME = "jeus.servlet.jsp.development-mode";
	
	// when true, request URL contains the default port such as 'host.example:80'
	public PropertyEntryBoolean SHOW_DEFAULT_PORT_IN_REQUEST_URL;
	public final static String SHOW_DEFAULT_PORT_IN_REQUEST_URL_NAME = "jeus.servlet.request.showDefaultPortInRequestURL";
	
	public PropertyEntryInteger JSP_COMPILE_CONCURRENCY_LEVEL;
	/**
	 * Default 1.
	 */
	public final static String JSP_COMPILE_CONCURRENCY_LEVEL_NAME = "jeus.servlet.jsp.compileConcurrencyLevel";
	
	// resets character encoding like character encoding is not specified
	public PropertyEntryBoolean USE_RESET_CHARACTER_ENCODING;
	public final static String USE_RESET_CHARACTER_ENCODING_NAME = "jeus.servlet.request.useResetCharacterEncoding"; 
	
	public PropertyEntryBoolean SET_PERCENT_ENCODING_IN_LOCATION_HEADER_WHEN_REDIRECT_RESPONSE;
	public final static String SET_PERCENT_ENCODING_IN_LOCATION_HEADER_WHEN_REDIRECT_RESPONSE_NAME = "jeus.servlet.response.usePercentEncodedLocationHeaderWhenRedirect";

	public PropertyEntryString JSP_CUSTOM_SUPERCLASS;
	/**
	 * Default is the class name org.apache.jasper.runtime.HttpJspBase.
	 */
	public final static String JSP_CUSTOM_SUPERCLASS_NAME = "jeus.servlet.jsp.superclass";
	
	public PropertyEntryString JSP_REMOVE_CLASSPATH;
	/**
	 * Default "" rather than null.
	 */
	public final static String JSP_REMOVE_CLASSPATH_NAME = "jeus.servlet.jsp.removeJspClassPathExceptContextPath";
	
	public PropertyEntryString JSP_ADD_CLASSPATH;
	/**
	 * Default "" rather than null.
	 */
	public final static String JSP_ADD_CLASSPATH_NAME = "jeus.servlet.jsp.addJspClassPath";

	public PropertyEntryBoolean SCAN_TLD_EXCEPT_WEBINF;
	public final static String SCAN_TLD_EXCEPT_WEBINF_NAME = "jeus.servlet.jsp.taglib.scanTldExceptWEBINF";
	
	// this value should follow HTTP1.1 for response.sendRedirect() spec
	public PropertyEntryBoolean USE_RELATIVE_URI_LOCATION_HEADER;
	public final static String USE_RELATIVE_URI_LOCATION_HEADER_NAME = "jeus.servlet.response.sendRedirect.useRelativeRedirects";
	
	// If true, allows both getOutputStream() and getWriter() to be called on response.
	public PropertyEntryBoolean ALLOW_GETWRITER_AND_GETOUTPUTSTREAM;	
	public final static String ALLOW_GETWRITER_AND_GETOUTPUTSTREAM_NAME = "jeus.servlet.response.allowBothWriterAndOutputStream"; 
	
	public PropertyEntryBoolean FORCE_FLUSH_BUFFER_WHEN_INTERNAL_SERVER_ERROR;
	public final static String FORCE_FLUSH_BUFFER_WHEN_INTERNAL_SERVER_ERROR_NAME = "jeus.servlet.response.sendError.forceFlushBufferWhenInternalServerError"; 
	
	public PropertyEntryBoolean CHECK_PATH_STARTWITH_SLASH;
	public final static String CHECK_PATH_STARTWITH_SLASH_NAME = "jeus.servlet.context.recourceURL.checkPathStartwithSlash"; 

	// rethrow IllegalStateException to allow chain filter with response wrapper
	public PropertyEntryBoolean CHECK_ADAPTOR_SET_BEFORE_SETTING_BUFFER;
	public final static String CHECK_ADAPTOR_SET_BEFORE_SETTING_BUFFER_NAME = "jeus.servlet.webServerOutputStream.setBuffer.checkAdaptorSetting"; 

	// if HTTP redirect is needed, the status code will use 301 or 302 depending on this flag
	public PropertyEntryBoolean SET_SENDREDIRECT_STATUS_CODE_301;
	public final static String SET_SENDREDIRECT_STATUS_CODE_301_NAME = "jeus.servlet.response.sendRedirect.statusCode301"; 
	
	public PropertyEntryBoolean CHECK_USERDATACONSTRAINT_TRANSPORTGUARANTEE;
	public final static String CHECK_USERDATACONSTRAINT_TRANSPORTGUARANTEE_NAME = "jeus.servlet.deployment.descriptor.checkTransportGuarantee";
	
	public PropertyEntryBoolean IGNORE_JSP_NOT_CONFIGURED;
	public final static String IGNORE_JSP_NOT_CONFIGURED_NAME = "jeus.servlet.deployment.descriptor.webXmlIgnoreJspFileNull";
	
	public PropertyEntryBoolean ENFORCE_ADD_JSFLIBS;
	public final static String ENFORCE_ADD_JSFLIBS_NAME = "jeus.servlet.listener.enforceAddJsfLibs";
	
	public PropertyEntryBoolean J_SECURITY_CHECK_MANDATORY;
	public final static String J_SECURITY_CHECK_MANDATORY_NAME = "jeus.servlet.security.jsecuritycheck";

	public PropertyEntryBoolean URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE;
	public final static String URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE_NAME = "jeus.servlet.request.url.allowNonStandardPercentCharacterUsage";
	
	public PropertyEntryBoolean ALLOW_REUSE_INPUTSTREAM_AFTER_GETPARAMETER_CALLED;
	public final static String ALLOW_REUSE_INPUTSTREAM_AFTER_GETPARAMETER_CALLED_NAME = "jeus.servlet.request.reuseInputStreamAfterGetParameter";

	public PropertyEntryBoolean ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY;
	public final static String ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY_NAME = "jeus.servlet.request.allowContentLengthAndTransferEncodingSimultaneously";

	public PropertyEntryBoolean UNESCAPE_JAVASCRIPT_ESCAPED_PARAMETER;
	public final static String UNESCAPE_JAVASCRIPT_ESCAPED_PARAMETER_NAME = "jeus.servlet.request.parameter.UnescapeJavascriptEscapedParameter";

	/**
	 * Runs the four setters in a fixed order. They leave every instance entry non-null, which init
	 * relies on when it dereferences entries such as MAX_JSPCOUNT without a null check.
	 */
	protected WebProperties() {
		setContainerLevelProperties();
		setWebAppLevelProperties();
		setJspEngineProperties();
		setCompatibilityProperties();
	}

	/**
	 * Builds the same default entries as the protected constructor, then seeds
	 * previousChangedProperties from the given maps.
	 */
	public WebProperties(HashMap<String, String> previousChangedProperties,
			HashMap<String, String> currentChangedProperties) {
		setContainerLevelProperties();
		setWebAppLevelProperties();
		setJspEngineProperties();
		setCompatibilityProperties();
		// A null map is skipped. Entries are copied one by one, so later changes to the caller's
		// map do not reach this object.
		if (previousChangedProperties != null) {
			for (Map.Entry<String, String> entry : previousChangedProperties
					.entrySet()) {
				this.previousChangedProperties.put(entry.getKey(), entry
						.getValue());
			}
		}

		if (currentChangedProperties != null) {
			for (Map.Entry<String, String> entry : currentChangedProperties
					.entrySet()) {
				this.previousChangedProperties.put(entry.getKey(), entry
						.getValue());
			}
		}
	}

	/**
	 * Each of the fourteen entries built here gets SCOPE_CONTAINER right after creation; no other
	 * setter assigns a scope. The entry is passed to canOverride in init, so this limits which
	 * scopes may change these values.
	 */
	private void setContainerLevelProperties() {
		// ===================== Only Container-level entries ====================
		COLLECT_STATISTICS = makePropertyEntryBoolean(COLLECT_STATISTICS_NAME,
				true);
		COLLECT_STATISTICS.scope(PropertyScope.SCOPE_CONTAINER);

		BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR = makePropertyEntryInteger(
				BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR_NAME, 128 * 1024);
		BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR
				.scope(PropertyScope.SCOPE_CONTAINER);

		PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK = makePropertyEntryBoolean(
				PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK_NAME, false);
		PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK
				.scope(PropertyScope.SCOPE_CONTAINER);

		WEBTOB_SUSPEND_COMMAND_TIMEOUT = makePropertyEntryLong(
				WEBTOB_SUSPEND_COMMAND_TIMEOUT_NAME, 120000L);
		WEBTOB_SUSPEND_COMMAND_TIMEOUT
				.scope(PropertyScope.SCOPE_CONTAINER);

		// Assigns the static field, replacing the entry shared by all instances with a fresh one
		// at the default false.
		J2EE_COMPATIBLE = makePropertyEntryBoolean(J2EE_COMPATIBLE_NAME,
				false);
		J2EE_COMPATIBLE.scope(PropertyScope.SCOPE_CONTAINER);

		REQUEST_GET_REMOTE_HOST_ENABLE_DNS = makePropertyEntryBoolean(
						REQUEST_GET_REMOTE_HOST_ENABLE_DNS_NAME, true);
		REQUEST_GET_REMOTE_HOST_ENABLE_DNS.scope(PropertyScope.SCOPE_CONTAINER);

		RELATIVE_PATH_IN_URL = makePropertyEntryString(RELATIVE_PATH_IN_URL_NAME, "replace");
		RELATIVE_PATH_IN_URL.scope(PropertyScope.SCOPE_CONTAINER);

		VALIDATE_WEB_XML_2_5_CHANGES = makePropertyEntryBoolean(
				VALIDATE_WEB_XML_2_5_CHANGES_NAME, true);
		VALIDATE_WEB_XML_2_5_CHANGES.scope(PropertyScope.SCOPE_CONTAINER);
		
		IGNORE_MULTILINE_HEADER = makePropertyEntryBoolean(
				IGNORE_MULTILINE_HEADER_NAME,	false);
		IGNORE_MULTILINE_HEADER.scope(PropertyScope.SCOPE_CONTAINER);

		USE_CASE_INSENSITIVE_FILE_SYSTEM = makePropertyEntryBoolean(
				USE_CASE_INSENSITIVE_FILE_SYSTEM_NAME, false);
		USE_CASE_INSENSITIVE_FILE_SYSTEM.scope(PropertyScope.SCOPE_CONTAINER);

		MAX_JSPCOUNT = makePropertyEntryInteger(MAX_JSPCOUNT_NAME, 0);
		MAX_JSPCOUNT.scope(PropertyScope.SCOPE_CONTAINER);

		JSP_NO_PACKAGE_PREFIX = makePropertyEntryBoolean(JSP_NO_PACKAGE_PREFIX_NAME, false);
		JSP_NO_PACKAGE_PREFIX.scope(PropertyScope.SCOPE_CONTAINER);
		
		SET_JSESSIONID_URL_ENCODED = makePropertyEntryBoolean(SET_JESSIONID_URL_ENCODED_NAME, false);
		SET_JSESSIONID_URL_ENCODED.scope(PropertyScope.SCOPE_CONTAINER);

		ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY = makePropertyEntryBoolean(ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY_NAME, false);
		ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY.scope(PropertyScope.SCOPE_CONTAINER);
		}


	/**
	 * None of these entries gets a scope call, so each keeps the default scope of its entry type.
	 */
	private void setWebAppLevelProperties() {
		COOKIE_VERSION0_STYLE = makePropertyEntryBoolean(COOKIE_VERSION0_STYLE_NAME, false);
		
		RESPONSE_HEADER_INCLUDE_SERVER_INFO = makePropertyEntryBoolean(RESPONSE_HEADER_INCLUDE_SERVER_INFO_NAME, false);

		USE_HTTP_REQUEST_VERSION_FOR_RESPONSE = makePropertyEntryBoolean(USE_HTTP_REQUEST_VERSION_FOR_RESPONSE_NAME, false);
		
		ALLOW_LOADING_SERVLET_API_CLASS = makePropertyEntryBoolean(ALLOW_LOADING_SERVLET_API_CLASS_NAME, false);
		
		FORWARD_FILENOTFOUND = makePropertyEntryBoolean(FORWARD_FILENOTFOUND_NAME, true);
		
		ENSURE_CONTENT_ORDER = makePropertyEntryBoolean(ENSURE_CONTENT_ORDER_NAME, false);
		
		WELCOMEFILE_SENDREDIRECT = makePropertyEntryBoolean(WELCOMEFILE_SENDREDIRECT_NAME, false);
		
		PERSISTENT_CONTEXT_ATTRIBUTE = makePropertyEntryBoolean(PERSISTENT_CONTEXT_ATTRIBUTE_NAME, false);
		
		FORWARD_KEEP_ORIGINAL_QUERY_STRING = makePropertyEntryBoolean(FORWARD_KEEP_ORIGINAL_QUERY_STRING_NAME, false);
		
		INCLUDE_KEEP_ORIGINAL_QUERY_STRING = makePropertyEntryBoolean(INCLUDE_KEEP_ORIGINAL_QUERY_STRING_NAME, false);
		
		DEFAULT_CONTENT_TYPE = makePropertyEntryString(DEFAULT_CONTENT_TYPE_NAME, null);
		
		RESPONSE_HEADER_ENCODING = makePropertyEntryString(RESPONSE_HEADER_ENCODING_NAME, null);
		
		RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET = makePropertyEntryBoolean(RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET_NAME, true);
		
		IGNORE_RESOURCE_FILENAME_CASE = makePropertyEntryBoolean(IGNORE_RESOURCE_FILENAME_CASE_NAME, false);
		
		USE_POSTDATA_PARSING_FOR_SPEC = makePropertyEntryBoolean(USE_POSTDATA_PARSING_FOR_SPEC_NAME, true);
				
		SCAN_SERVLET_CONTAINER_INITIALIZERS = makePropertyEntryBoolean(SCAN_SERVLET_CONTAINER_INITIALIZERS_NAME, true);
		
		FORCE_STANDARD_SESSION_MANAGER = makePropertyEntryBoolean(FORCE_STANDARD_SESSION_MANAGER_NAME, false);
		// open(false) is set on the entry right after creation; this is the only entry in this
		// group that gets it.
		FORCE_STANDARD_SESSION_MANAGER.open(false);
		
		WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER = makePropertyEntryBoolean(WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER_NAME, true);
		
		USE_METADATA_COMPLETE_DEPLOY = makePropertyEntryBoolean(USE_METADATA_COMPLETE_DEPLOY_NAME, false);
		
		JEUS_APPLICATION_LOGIN_KEY = makePropertyEntryString(JEUS_APPLICATION_LOGIN_KEY_NAME,
				"JEUS_LOGIN_KEY");
				
		JEUS_APPLICATION_LOGIN_FORCIBLY = makePropertyEntryBoolean(JEUS_APPLICATION_LOGIN_FORCIBLY_NAME, false);
		
		JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO = makePropertyEntryBoolean(JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO_NAME, false);
	
		CALL_ACTIVATION_LISTENER_IF_SERIALIZE = makePropertyEntryBoolean(CALL_ACTIVATION_LISTENER_IF_SERIALIZE_NAME, false);
		
		ALLOW_ONLY_STANDARDIZED_METHOD = makePropertyEntryBoolean(ALLOW_ONLY_STANDARDIZED_METHOD_NAME, false);
		
		SHOW_DEFAULT_PORT_IN_REQUEST_URL = makePropertyEntryBoolean(SHOW_DEFAULT_PORT_IN_REQUEST_URL_NAME, false);
		
		SET_PERCENT_ENCODING_IN_LOCATION_HEADER_WHEN_REDIRECT_RESPONSE = makePropertyEntryBoolean(SET_PERCENT_ENCODING_IN_LOCATION_HEADER_WHEN_REDIRECT_RESPONSE_NAME, false);
		
		FORCE_CHUNKED_RESPONSE = makePropertyEntryBoolean(FORCE_CHUNKED_RESPONSE_NAME, false);
		
		// Default null; the entry still exists, so init can assign a value to it.
		TEMP_DIR = makePropertyEntryString(TEMP_DIR_NAME, null);
		
		USE_RELATIVE_URI_LOCATION_HEADER = makePropertyEntryBoolean(USE_RELATIVE_URI_LOCATION_HEADER_NAME, false);
		
		ALLOW_GETWRITER_AND_GETOUTPUTSTREAM = makePropertyEntryBoolean(ALLOW_GETWRITER_AND_GETOUTPUTSTREAM_NAME, false);	
		
		FORCE_FLUSH_BUFFER_WHEN_INTERNAL_SERVER_ERROR = makePropertyEntryBoolean(FORCE_FLUSH_BUFFER_WHEN_INTERNAL_SERVER_ERROR_NAME, false);

	}

	/**
	 * Builds JSP-compiler and JSP-runtime options. Several entries here get open(false); none gets
	 * a scope call.
	 */
	private void setJspEngineProperties() {
		DEFAULT_PAGE_DIRECTIVE = makePropertyEntryBoolean(DEFAULT_PAGE_DIRECTIVE_NAME, false);
		DEFAULT_PAGE_DIRECTIVE.open(false);
		
		EVALUATE_BODY = makePropertyEntryBoolean(EVALUATE_BODY_NAME, false);
		EVALUATE_BODY.open(false);

		URL_ENCODE_JSP_PARAM = makePropertyEntryBoolean(URL_ENCODE_JSP_PARAM_NAME, true);
		URL_ENCODE_JSP_PARAM.open(false);

		JSP_INCLUDE_FLUSH_ENABLE = makePropertyEntryBoolean(JSP_INCLUDE_FLUSH_ENABLE_NAME, false);
		JSP_INCLUDE_FLUSH_ENABLE.open(false);

		JASPER = makePropertyEntryBoolean(JASPER_NAME, true);

		JSP_IGNORE_TAGLIB_SETTER_NAME_CASE = makePropertyEntryBoolean(JSP_IGNORE_TAGLIB_SETTER_NAME_CASE_NAME, false);
		JSP_IGNORE_TAGLIB_SETTER_NAME_CASE.open(false);
		
		ENFORCE_RELOADING_NATIVE_LIBRARIES = makePropertyEntryBoolean(ENFORCE_RELOADING_NATIVE_LIBRARIES_NAME, false);

		JSP_ENABLE_RELOAD = makePropertyEntryBoolean(JSP_ENABLE_RELOAD_NAME, true);
		
		JSP_ENABLE_PRECOMPILE = makePropertyEntryBoolean(JSP_ENABLE_PRECOMPILE_NAME, true);
		
		JSP_COMPILE_RETRYCOUNT = makePropertyEntryInteger(JSP_COMPILE_RETRYCOUNT_NAME, 2);

		JSP_COMPILE_DELAY = makePropertyEntryLong(JSP_COMPILE_DELAY_NAME, 0L);
		// Built independently of JSP_COMPILE_DELAY with the same default, so each key sets only
		// its own entry.
		JSP_COMPILE_DELAY_COMPATIBLE = makePropertyEntryLong(JSP_COMPILE_DELAY_COMPATIBLE_NAME, 0L);
		

		ENFORCE_JSP_RECOMPILE = makePropertyEntryBoolean(ENFORCE_JSP_RECOMPILE_NAME, false);
		ENFORCE_JSP_RECOMPILE.open(false);

		JSP_PRINT_NULL_AS_EMPTY_STRING = makePropertyEntryBoolean(JSP_PRINT_NULL_AS_EMPTY_STRING_NAME, false);

		JSP_JSPWRITER_DEFAULT_NULL_STRING = makePropertyEntryString(JSP_JSPWRITER_DEFAULT_NULL_STRING_NAME, "null");

		JSP_IGNORE_FILENAME_CASE = makePropertyEntryBoolean(JSP_IGNORE_FILENAME_CASE_NAME, false);

		JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION = makePropertyEntryBoolean(
				JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION_NAME, false);

		JSP_CONCURRENT_JAVA_COMPILE = makePropertyEntryBoolean(JSP_CONCURRENT_JAVA_COMPILE_NAME, false);

		JSP_DISABLE_SELF_CLOSING = makePropertyEntryBoolean(JSP_DISABLE_SELF_CLOSING_NAME, false);
		
		PREVENT_BYTE_ORDER_MARK_JSP_FILE = makePropertyEntryBoolean(PREVENT_BYTE_ORDER_MARK_JSP_FILE_NAME, false);
		
		JSP_DEVELOPMENT_MODE = makePropertyEntryBoolean(JSP_DEVELOPMENT_MODE_NAME, false);
		
		JSP_COMPILE_CONCURRENCY_LEVEL = makePropertyEntryInteger(JSP_COMPILE_CONCURRENCY_LEVEL_NAME, 1);

		JSP_CUSTOM_SUPERCLASS = makePropertyEntryString(JSP_CUSTOM_SUPERCLASS_NAME, "org.apache.jasper.runtime.HttpJspBase");
		
		JSP_ADD_CLASSPATH = makePropertyEntryString(JSP_ADD_CLASSPATH_NAME, "");
		
		JSP_REMOVE_CLASSPATH = makePropertyEntryString(JSP_REMOVE_CLASSPATH_NAME, "");
		
		SCAN_TLD_EXCEPT_WEBINF = makePropertyEntryBoolean(SCAN_TLD_EXCEPT_WEBINF_NAME, false);

	}

	/**
	 * Builds compatibility switches. Several entries get open(false); none gets a scope call.
	 */
	private void setCompatibilityProperties() {
		// ==================== Compatibility properties =======================================
		RETURN_EMPTY_COOKIE_ARRAY = makePropertyEntryBoolean(RETURN_EMPTY_COOKIE_ARRAY_NAME, false);
		// Sets the deprecated flag on the entry object itself, in addition to the field's
		// annotation.
		RETURN_EMPTY_COOKIE_ARRAY.deprecated = true;

		RETURN_DECOED_REQUEST_URI = makePropertyEntryBoolean(RETURN_DECOED_REQUEST_URI_NAME, false);

		ALLOW_RESPONSE_WRITE_AFTER_FORWARD = makePropertyEntryBoolean(ALLOW_RESPONSE_WRITE_AFTER_FORWARD_NAME, false);
		ALLOW_RESPONSE_WRITE_AFTER_FORWARD.open(false);

		GETQUERY_ENCODING_ENABLED = makePropertyEntryBoolean(GETQUERY_ENCODING_ENABLED_NAME, false);
		GETQUERY_ENCODING_ENABLED.open(false);

		SERVLET23_CLASSLOADER_MODEL = makePropertyEntryBoolean(SERVLET23_CLASSLOADER_MODEL_NAME, false);
		SERVLET23_CLASSLOADER_MODEL.open(false);

		ENSURE_CONTENT_LENGTH = makePropertyEntryBoolean(ENSURE_CONTENT_LENGTH_NAME, false);
		ENSURE_CONTENT_LENGTH.open(false);

		URL_ALLOW_DOTDOT = makePropertyEntryBoolean(URL_ALLOW_DOTDOT_NAME,	false);
		URL_ALLOW_DOTDOT.open(false);
		
		URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE = makePropertyEntryBoolean(URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE_NAME, false);
		URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE.open(false);
		
		JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD = makePropertyEntryBoolean(
				JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD_NAME, false);
		JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD.open(false);

		V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING = makePropertyEntryBoolean(
				V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING_NAME, false);
		
		V6_COMPATIABLE_RESPONSE_FORCED_ENCODING = makePropertyEntryBoolean(
				V6_COMPATIABLE_FORCED_RESPONSE_ENCODING_NAME, false);
		
		V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING = makePropertyEntryBoolean(
				V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING_NAME, false);
		
		APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE = makePropertyEntryBoolean(
				APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE_NAME, true);
		
		SORT_JAR_FILES_IN_WEBINF_LIB = makePropertyEntryString(
				SORT_JAR_FILES_IN_WEBINF_LIB_NAME, null);

		IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING = makePropertyEntryBoolean(
				IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING_NAME, false);
		
		DISABLE_REQUEST_FINISH_CHECK = makePropertyEntryBoolean(DISABLE_REQUEST_FINISH_CHECK_NAME, false);
		
		USE_RESET_CHARACTER_ENCODING = makePropertyEntryBoolean(USE_RESET_CHARACTER_ENCODING_NAME, false);
	
		CHECK_PATH_STARTWITH_SLASH = makePropertyEntryBoolean(CHECK_PATH_STARTWITH_SLASH_NAME, false);

		CHECK_ADAPTOR_SET_BEFORE_SETTING_BUFFER = makePropertyEntryBoolean(CHECK_ADAPTOR_SET_BEFORE_SETTING_BUFFER_NAME, false);

		SET_SENDREDIRECT_STATUS_CODE_301 = makePropertyEntryBoolean(SET_SENDREDIRECT_STATUS_CODE_301_NAME, false);

		CHECK_USERDATACONSTRAINT_TRANSPORTGUARANTEE = makePropertyEntryBoolean(CHECK_USERDATACONSTRAINT_TRANSPORTGUARANTEE_NAME, false);

		IGNORE_JSP_NOT_CONFIGURED = makePropertyEntryBoolean(IGNORE_JSP_NOT_CONFIGURED_NAME, true);
	
		ENFORCE_ADD_JSFLIBS = makePropertyEntryBoolean(ENFORCE_ADD_JSFLIBS_NAME, false);
	
		J_SECURITY_CHECK_MANDATORY = makePropertyEntryBoolean(J_SECURITY_CHECK_MANDATORY_NAME, false);
		
		ALLOW_REUSE_INPUTSTREAM_AFTER_GETPARAMETER_CALLED = makePropertyEntryBoolean(ALLOW_REUSE_INPUTSTREAM_AFTER_GETPARAMETER_CALLED_NAME, false);
		
		UNESCAPE_JAVASCRIPT_ESCAPED_PARAMETER = makePropertyEntryBoolean(UNESCAPE_JAVASCRIPT_ESCAPED_PARAMETER_NAME, false);
	}

	/**
	 * Helper that creates a boolean entry. Every entry assigned in the four setters is created
	 * through one of these four helpers.
	 */
	private PropertyEntryBoolean makePropertyEntryBoolean(String key,
			boolean value) {
		return new PropertyEntryBoolean(key, value);
	}

	private PropertyEntryInteger makePropertyEntryInteger(String key,
			Integer value) {
		return new PropertyEntryInteger(key, value);
	}

	private PropertyEntryString makePropertyEntryString(String key, String value) {
		return new PropertyEntryString(key, value);
	}

	private PropertyEntryLong makePropertyEntryLong(String key, Long value) {
		return new PropertyEntryLong(key, value);
	}

	/**
	 * Reads currentScope, which decides both whether system properties are gathered and which keys
	 * may be overridden. A value an entry cannot convert raises InvalidOptionException, which is
	 * unchecked because init declares no throws clause. Entries handled before the failure keep
	 * their new values. currentChangedProperties is not cleared, so calling init again adds to
	 * what earlier calls left.
	 */
	public void init(PropertiesType userProperties) {
		// first, collect changed properties (system properties for container scope, then user properties).
		// second, apply previously changed properties.
		// third, apply currently changed properties allowed in the current scope.

		if (currentScope == PropertyScope.SCOPE_CONTAINER) {
			// Reflection is used so that every public entry field, including those a subclass
			// declares, is checked without a hand-kept list of keys.
			Class clazz = this.getClass();
			// getFields returns all public fields of the runtime class, both inherited and
			// declared, and static ones such as J2EE_COMPATIBLE too. field.get ignores the
			// receiver for a static field.
			Field[] fields = clazz.getFields();
			for (Field field : fields) {
				if (PropertyEntry.class.isAssignableFrom(field.getType())) {
					try {
						PropertyEntry pe = (PropertyEntry) field.get(this);
						// A field that is still null is skipped rather than failing the scan.
						if (pe != null) {
							String key = pe.key;
							String value = System.getProperty(key);
							// Only keys actually set as system properties are recorded, so an
							// unset key never replaces a default with null.
							if (value != null) {
								currentChangedProperties.put(pe.key, value);
							}
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// A null userProperties only skips this step; system properties gathered above are still
		// applied.
		if (userProperties != null) {
			Iterator iter = userProperties.getProperty().iterator();
			while (iter.hasNext()) {
				PropertyType property = (PropertyType) iter.next();
				String key = property.getKey();
				String value = property.getValue();
				// Put after the system-property scan, so a user value replaces a system value for
				// the same key. Example: system gives k=a, user gives k=b, and b is what gets
				// applied.
				currentChangedProperties.put(key, value);
			}
		}

		// Works on a copy so matched keys can be removed as they are handled, leaving only
		// unmatched keys. The original map can still drop refused keys independently.
		HashMap<String, String> tempCurrent = (HashMap<String, String>) currentChangedProperties.clone();
		Class clazz = this.getClass();
		Field[] fields = clazz.getFields();
		// getFields returns fields in no particular order. When several values are invalid, which
		// key raises the exception is therefore not fixed.
		for (Field field : fields) {
			if (PropertyEntry.class.isAssignableFrom(field.getType())) {
				try {
					PropertyEntry pe = (PropertyEntry) field.get(this);
					if (pe != null) {
						String key = pe.key;
						// Previous values go in before current ones, so a current value the scope
						// allows replaces them. Example: previous k=true and current k=false gives
						// false; if the scope refuses k, the entry stays true.
						if (previousChangedProperties.containsKey(key)) {
							String value = previousChangedProperties.get(key);
							try {
								pe.convertAndSet(value);
							} catch (RuntimeException e) {
								// Wraps the conversion failure with the offending key and value.
								// The exception propagates out of init, leaving later entries
								// unapplied.
								throw new InvalidOptionException(key,value,e);
							}
						}

						if (tempCurrent.containsKey(key)) {
							String value = tempCurrent.get(key);
							// The entry's own scope decides whether currentScope may change it.
							// Previous values are not subject to this check.
							if (!pe.entryScope.canOverride(currentScope)) {
								if (logger.isLoggable(JeusMessage_WebContainer0._1808_LEVEL))
									logger.log(JeusMessage_WebContainer0._1808_LEVEL, JeusMessage_WebContainer0._1808, key,
											value,pe.entryScope,currentScope);
								// A refused key is removed from currentChangedProperties, so that
								// map reports only keys actually applied or unknown. The entry
								// keeps whatever value it had before.
								currentChangedProperties.remove(key);
							} else {
								try {
									pe.convertAndSet(value);
								} catch (RuntimeException e) {
									throw new InvalidOptionException(key,value,e);
								}
							}
							// Removed whether applied or refused, so that only keys with no
							// matching entry remain for the warning below.
							tempCurrent.remove(key);
						}
					}
				} catch (IllegalArgumentException e) {
					// Reflection failures are printed and the field is skipped, so the scan goes
					// on with the remaining fields.
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		// remaining entries are unknown properties
		for (Map.Entry<String, String> entry : tempCurrent.entrySet()) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1807_LEVEL))
				logger.log(JeusMessage_WebContainer0._1807_LEVEL, JeusMessage_WebContainer0._1807, entry.getKey(),currentScope);
		}
		
		// override dependent options.
		if (JSP_PRINT_NULL_AS_EMPTY_STRING.value) {
			JSP_JSPWRITER_DEFAULT_NULL_STRING.value = "";
		}

		// Example: a configured -3 becomes 1, while 0 is left as 0.
		if (JSP_COMPILE_RETRYCOUNT.value < 0) {
			JSP_COMPILE_RETRYCOUNT.value = 1;
		}

		// Example: -5 becomes 0, the same as the default.
		if (MAX_JSPCOUNT.value < 0) {
			MAX_JSPCOUNT.value = 0;
		}
		
		// To disable Default Content Type, set value as null or "" or "null"
		if (DEFAULT_CONTENT_TYPE.value != null
				&& (
						DEFAULT_CONTENT_TYPE.value.equalsIgnoreCase("null") ||
						DEFAULT_CONTENT_TYPE.value.isEmpty())
			) {
			// Example: "NULL" or "" becomes null, but " " stays because isEmpty is false for it.
			DEFAULT_CONTENT_TYPE.value = null;
		}

	}
	
}
