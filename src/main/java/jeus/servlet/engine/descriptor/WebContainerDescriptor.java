/*
 * Collects the web engine settings that setup code fills in through setters and other engine code
 * reads back: connections, virtual hosts, request and response encodings, a preloaded default
 * error page, session settings and URL blocking rules. Connections and named virtual hosts are
 * kept in maps that reject duplicate keys with a DescriptorException. Most encoding setters turn a
 * null or empty charset into null, so null consistently means "not configured". The static
 * findWebEngineConfigurationFile resolves configuration file paths for this class and for other
 * descriptors. Collection getters return the internal maps and sets themselves, so changes made by
 * callers show up here.
 */
package jeus.servlet.engine.descriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.SessionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.property.ContainerProperties;
import jeus.servlet.util.FileUtil;
import jeus.servlet.valve.Pipeline;
import jeus.servlet.valve.PipelineImpl;
import jeus.util.StringUtil;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.SessionConfigType;

/**
 * Holds the web engine configuration: connections, virtual hosts, encodings,
 * error page, session settings and URL pattern blocking rules.
 */
public class WebContainerDescriptor implements Serializable {

	/** Serial version UID for this class */
	private static final long serialVersionUID = 5852153057570349190L;

	/**
	 * Used only by setDefaultErrorPage, to report a read failure or a page that is skipped because
	 * it is not static.
	 */
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

	/**
	 * Keyed by connection id; addConnectionDescriptor refuses an id that is already present, and
	 * the getter without arguments hands out this same map.
	 */
	private final Map<String, ConnectionDescriptor> connDescs = new HashMap<>();
	private VirtualHostDescriptor defaultVirtualHostDescriptor;
	private VirtualHostDescriptor systemVirtualHostDescriptor;
	/**
	 * Keyed by virtual host name; the default and system hosts are held in their own fields and
	 * are never checked against this map.
	 */
	private final Map<String, VirtualHostDescriptor> virtualHosts = new HashMap<>();
	/**
	 * Starts false and can only be switched to true, with setHasVirtualHostHostNameAndPortMapping;
	 * nothing resets it.
	 */
	private boolean hasVirtualHostHostNameAndPortMapping;

	/**
	 * Each of these encoding fields holds either a non-empty charset name or null, because their
	 * setters store null for empty input; clientOverrideRequestEncoding instead keeps its old
	 * value on such input.
	 */
	private String forcedRequestUrlEncoding;
	private String defaultRequestUrlEncoding;
	private String forcedRequestEncoding;
	private String clientOverrideRequestEncoding;
	private String defaultRequestEncoding;
	private String forcedResponseEncoding;
	private String defaultResponseEncoding;
	/**
	 * Null until setDefaultErrorPage reads a static page; after a successful read it is trimmed to
	 * exactly the file's length.
	 */
	private byte[] defaultErrorPageBuffer;

	private boolean isAttachStacktraceOnError;

	/**
	 * Starts as a fresh descriptor, so the getter returns non-null unless a caller explicitly sets
	 * null.
	 */
	private ResponseHeaderDescriptor respHeaderDesc = new ResponseHeaderDescriptor();

	private AccessLogType accessLogType;
	
	private Map<String, String> jspConfig;

	protected SessionConfigType sessionDescType;
	private String sessionRoutingRule;

	private ContainerMonitorDescriptor monitorDescriptor;

	private int asyncTimeoutMinThreads;
	private ContainerProperties containerProperties;

	/**
	 * Text form of the session config, cached by setSessionDescType.
	 */
	private String sessionConfigString;

	private boolean cookieValueApplyEncodingRule;
	private String cookieValueCharsetEncoding;

	private boolean denyLastSpaceCharacterInUrlPattern;
	private boolean denyNullCharacterInUrlPattern;
	/**
	 * All three sets store lowercased patterns, and being sets they drop duplicates; empty or null
	 * patterns are never added.
	 */
	private final Set<String> blockedDecodedUrlPatterns = new HashSet<>();
	/**
	 * Encoded patterns are split by their first character: a pattern that starts with '%' goes
	 * here, and any other goes to the next set.
	 */
	private final Set<String> blockedEncodedUrlPatternsForUrlEncoding = new HashSet<>();
	private final Set<String> blockedEncodedUrlPatternsForOthers = new HashSet<>();

	/**
	 * A fresh pipeline is created per descriptor and can be replaced through setPipeline.
	 */
	private Pipeline pipeline = new PipelineImpl();

	/**
	 * Finds {@link ConnectionDescriptor} with the given ID.
	 * 
	 * @return {@link ConnectionDescriptor} in case of a success, otherwise
	 *         <code>null</code>
	 */
	public ConnectionDescriptor getConnectionDescriptor(String id) {
		return connDescs.get(id);
	}

	/**
	 * Get all connection descriptors
	 * 
	 * @return non-null Map instance contains connection descriptors, keyed by
	 *         id.
	 */
	public Map<String, ConnectionDescriptor> getConnectionDescriptor() {
		return connDescs;
	}
	
	/**
	 * Adds a connection descriptor
	 * 
	 * @throws DescriptorException if a descriptor with the same id already exists
	 */
	public void addConnectionDescriptor(String id, ConnectionDescriptor desc) throws DescriptorException {
		// The check comes before put, so on a duplicate id the existing descriptor is kept and the
		// map is left unchanged.
		if (connDescs.containsKey(id)) {
			throw new DescriptorException(JeusMessage_WebContainer0._1013, id);
		}
		connDescs.put(id, desc);
	}

	/**
	 * Applies the same duplicate rule as connections, keyed by getVirtualHostName; HashMap accepts
	 * a null key, so at most one host with a null name can be added.
	 */
	public void addVirtualHostDescriptor(VirtualHostDescriptor desc) throws DescriptorException {
		String vhostName = desc.getVirtualHostName();
		if (virtualHosts.containsKey(vhostName)) {
			throw new DescriptorException(JeusMessage_WebContainer0._1342, vhostName);
		}
		virtualHosts.put(desc.getVirtualHostName(), desc);
	}

	public void setDefaultVirtualHostDescriptor(VirtualHostDescriptor defaultVirtualHostDescriptor) {
		this.defaultVirtualHostDescriptor = defaultVirtualHostDescriptor;
	}

	public void setSystemVirtualHostDescriptor(VirtualHostDescriptor virtualHostDescriptor) {
		this.systemVirtualHostDescriptor = virtualHostDescriptor;
	}

	public VirtualHostDescriptor getDefaultVirtualHostDescriptor() {
		return defaultVirtualHostDescriptor;
	}

	public VirtualHostDescriptor getSystemVirtualHostDescriptor() {
		return systemVirtualHostDescriptor;
	}

	public Map<String, VirtualHostDescriptor> getVirtualHostDescriptors() {
		return virtualHosts;
	}

	public void setContainerMonitorDescriptor(ContainerMonitorDescriptor desc) {
		monitorDescriptor = desc;
	}

	public ContainerMonitorDescriptor getContainerMonitorDescriptor() {
		return monitorDescriptor;
	}

	public String getForcedRequestUrlEncoding() {
		return forcedRequestUrlEncoding;
	}

	public void setForcedRequestUrlEncoding(String charset) {
		// An empty charset is treated as unset: setForcedRequestUrlEncoding("") stores null, and
		// passing null clears any earlier value.
		if (charset != null && !charset.equals("")) {
			forcedRequestUrlEncoding = charset;
		} else {
			forcedRequestUrlEncoding = null;
		}
	}

	public String getDefaultRequestUrlEncoding() {
		return defaultRequestUrlEncoding;
	}

	public void setDefaultRequestUrlEncoding(String charset) {
		if (charset != null && !charset.equals("")) {
			defaultRequestUrlEncoding = charset;
		} else {
			defaultRequestUrlEncoding = null;
		}
	}

	public String getForcedRequestEncoding() {
		return forcedRequestEncoding;
	}

	public void setForcedRequestEncoding(String charset) {
		if (charset != null && !charset.equals("")) {
			forcedRequestEncoding = charset;
		} else {
			forcedRequestEncoding = null;
		}
	}

	public String getClientOverrideRequestEncoding() {
		return clientOverrideRequestEncoding;
	}

	public void setClientOverrideRequestEncoding(String clientOverrideRequestEncoding) {
		// Unlike the other encoding setters, null or empty input leaves the previous value in
		// place instead of clearing it.
		if (clientOverrideRequestEncoding != null && !clientOverrideRequestEncoding.isEmpty()) {
			this.clientOverrideRequestEncoding = clientOverrideRequestEncoding;
		}
	}

	public String getDefaultRequestEncoding() {
		return defaultRequestEncoding;
	}

	public void setDefaultRequestEncoding(String charset) {
		if (charset != null && !charset.equals("")) {
			defaultRequestEncoding = charset;
		} else {
			defaultRequestEncoding = null;
		}
	}

	public String getForcedResponseEncoding() {
		return forcedResponseEncoding;
	}

	public void setForcedResponseEncoding(String charset) {
		if (charset != null && !charset.equals("")) {
			forcedResponseEncoding = charset;
		} else {
			forcedResponseEncoding = null;
		}
	}

	public String getDefaultResponseEncoding() {
		return defaultResponseEncoding;
	}

	public void setDefaultResponseEncoding(String charset) {
		if (charset != null && !charset.equals("")) {
			defaultResponseEncoding = charset;
		} else {
			defaultResponseEncoding = null;
		}
	}

	public void setResponseHeaderDescriptor(ResponseHeaderDescriptor desc) {
		respHeaderDesc = desc;
	}

	/**
	 * Resolves a web engine configuration file. An absolute path is used as is.
	 * A relative path is looked up first in the servlet directory under the
	 * current server name, then in the servlet directory itself.
	 * 
	 * @param path
	 *            the configuration file path
	 * @return the absolute configuration file path
	 * @throws DescriptorException if the file doesn't exist
	 */
	public static String findWebEngineConfigurationFile(String path) throws DescriptorException {
		String absolutePath;

		// path is absolute
		if (FileUtil.isAbsolutePath(path)) {
			absolutePath = path;
		} else {
			// A relative path depends on the current domain's servlet directory and the current
			// server name, so the environment must already be initialised when this runs.
			String servletDirPath = JeusEnvironment.currentDomain().getServletDirPath();
			// With servlet directory D, server S and path "err.html", D/S/err.html is tried first
			// and returned as soon as it exists; otherwise D/err.html is used but must pass the
			// existence check below.
			String pathInServerDir = servletDirPath + File.separator
					+ JeusEnvironment.currentServerContext().getServerName() + File.separator + path;
			if (new File(pathInServerDir).exists()) {
				return pathInServerDir;
			}

			absolutePath = servletDirPath + File.separator + path;
		}

		// Absolute paths also go through this check, so every returned path named an existing file
		// at the moment it was resolved.
		if (!new File(absolutePath).exists()) {
			throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2421, new Object[] { path }));
		}

		return absolutePath;
	}

	public void setDefaultErrorPage(String errorPage) throws DescriptorException {
		// Resolution happens before the static check, so a missing file throws DescriptorException
		// even when the page would later be skipped as non-static.
		File errorPagePath = new File(findWebEngineConfigurationFile(errorPage));
		// The static check looks at the path string as configured, not the resolved one; only its
		// extension decides.
		if (isStaticPage(errorPage)) {
			InputStream is = null;
			try {
				int i = 0, data;
				is = new FileInputStream(errorPagePath);

				// Set default buffer. If amount of data is exceed size of the buffer, increment size of buffer double.
				defaultErrorPageBuffer = new byte[8192];

				// Reads one byte at a time into the growing buffer; i counts the bytes stored so
				// far.
				while ((data = is.read()) != -1) {
					defaultErrorPageBuffer[i++] = (byte) data;
					// The buffer doubles as soon as it is full, so there is always a free slot for
					// the next byte; for a 10000-byte file it grows once from 8192 to 16384 and is
					// then trimmed to 10000.
					if (i == defaultErrorPageBuffer.length) {
						byte[] temp = new byte[defaultErrorPageBuffer.length * 2];
						System.arraycopy(defaultErrorPageBuffer, 0, temp, 0, defaultErrorPageBuffer.length);
						defaultErrorPageBuffer = temp;
					}
				}
				// Trims to the exact byte count, so getDefaultErrorPage returns an array of the
				// file's length; an empty file yields a zero-length array.
				byte[] page = new byte[i];
				System.arraycopy(defaultErrorPageBuffer, 0, page, 0, i);
				defaultErrorPageBuffer = page;
			} catch (IOException e) {
				if (logger.isLoggable(JeusMessage_WebContainer1._2420_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2420_LEVEL, JeusMessage_WebContainer1._2420, e);
				}
			} finally {
				// The stream is closed on both the success path and the IOException path.
				IOUtil.closeSilently(is);
			}
		} else {
			// non-static pages are not loaded as the default error page
			if (logger.isLoggable(JeusMessage_WebContainer1._2419_LEVEL)) {
				logger.log(JeusMessage_WebContainer1._2419_LEVEL, JeusMessage_WebContainer1._2419);
			}
		}
	}

	/**
	 * Takes the text from the last dot on, including the dot, and returns true when it contains
	 * "htm" ignoring case: "error.HTML" and "page.xhtml" match, "error.jsp" and "readme" do not.
	 */
	private boolean isStaticPage(String page) {
		int dotIndex = page.lastIndexOf('.');
		if (dotIndex < 0) {
			return false;
		}
		String extension = page.substring(dotIndex);
		if ((extension.length() > 0) && (extension.toLowerCase().contains("htm"))) {
			return true;
		}
		return false;
	}

	public byte[] getDefaultErrorPage() {
		return defaultErrorPageBuffer;
	}

	public ResponseHeaderDescriptor getResponseHeaderDescriptor() {
		return respHeaderDesc;
	}

	public Map<String, String> getJspConfig() {
		return jspConfig;
	}

	public void setJspConfig(Map<String, String> jspConf) {
		this.jspConfig = jspConf;
	}

	public boolean isAttachStacktraceOnError() {
		return isAttachStacktraceOnError;
	}

	public void setAttachStacktraceOnError(boolean b) {
		isAttachStacktraceOnError = b;
	}
	
	public AccessLogType getAccessLogType() {
		return accessLogType;
	}

	public void setAccessLog(AccessLogType accessLogType) {
		this.accessLogType = accessLogType;
	}	

	public SessionConfigType getSessionDescType() {
		return sessionDescType;
	}

	/**
	 * Refreshes the cached text only for non-null input, so passing null clears the type but
	 * getSessionConfigAsString keeps returning the old text.
	 */
	public void setSessionDescType(SessionConfigType sessionDescType) {
		this.sessionDescType = sessionDescType;
		if (sessionDescType != null) {
			sessionConfigString = SessionDescriptor.getSessionDescriptorTypeInformation(sessionDescType);
		}
	}

	/**
	 * Builds a banner, the stacktrace flag and all six encodings (unset ones print as "null"),
	 * then lists only hosts from the virtual host map, in HashMap order; the default and system
	 * hosts are not listed.
	 */
	public String getDescriptorAsString() {
		StringBuilder builder = new StringBuilder();
		builder.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++++").append('\n');
		builder.append("+             WebEngine    Information                +").append('\n');
		builder.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++++").append('\n');
		builder.append('\n');

		builder.append("- attach stacktrace on error    : ").append(isAttachStacktraceOnError).append('\n');

		builder.append("- forced requestUrl encoding    : ").append(forcedRequestUrlEncoding).append('\n')
				.append("- forced request encoding       : ").append(forcedRequestEncoding).append('\n')
				.append("- forced response encoding      : ").append(forcedResponseEncoding).append('\n')
				.append("- default requestUrl encoding   : ").append(defaultRequestUrlEncoding).append('\n')
				.append("- default request encoding      : ").append(defaultRequestEncoding).append('\n')
				.append("- default response encoding     : ").append(defaultResponseEncoding).append('\n');

		builder.append('\n');

		if (virtualHosts.size() > 0) {
			builder.append("- virtual host List             : ").append('\n');
			for (VirtualHostDescriptor vhDesc : virtualHosts.values()) {
				builder.append("    + ").append(vhDesc.getVirtualHostName()).append('\n');
			}
		}

		return builder.toString();
	}

	public void setAsyncTimeoutMinThreads(int min) {
		this.asyncTimeoutMinThreads = min;
	}

	public int getAsyncTimeoutMinThreads() {
		return asyncTimeoutMinThreads;
	}

	public void setContainerProperties(ContainerProperties containerProperties) {
		this.containerProperties = containerProperties;
	}

	public ContainerProperties getContainerProperties() {
		return containerProperties;
	}

	public String getSessionConfigAsString() {
		return sessionConfigString;
	}

	/**
	 * A null Boolean is ignored, so the flag keeps its previous value, which starts as false.
	 */
	public void setCookieValueApplyEncodingRule(Boolean cookieValueApplyEncodingRule) {
		if (cookieValueApplyEncodingRule != null) {
			this.cookieValueApplyEncodingRule = cookieValueApplyEncodingRule;
		}
	}

	public boolean getCookieValueApplyEncodingRule() {
		return cookieValueApplyEncodingRule;
	}

	public void setCookieValueCharsetEncoding(String cookieValueCharsetEncoding) {
		this.cookieValueCharsetEncoding = cookieValueCharsetEncoding;
	}

	public String getCookieValueCharsetEncoding() {
		return cookieValueCharsetEncoding;
	}

	public String getSessionRoutingRule() {
		return sessionRoutingRule;
	}

	public void setSessionRoutingRule(String sessionRoutingRule) {
		this.sessionRoutingRule = sessionRoutingRule;
	}

	public void setDenyLastSpaceCharacterInUrlPattern(boolean b) {
		denyLastSpaceCharacterInUrlPattern = b;
	}

	public boolean isDenyLastSpaceCharacterInUrlPattern() {
		return denyLastSpaceCharacterInUrlPattern;
	}

	public void setDenyNullCharacterInUrlPattern(boolean b) {
		denyNullCharacterInUrlPattern = b;
	}

	public boolean isDenyNullCharacterInUrlPattern() {
		return denyNullCharacterInUrlPattern;
	}

	/**
	 * Lowercases with StringUtil before storing, so "/WEB-INF" and "/web-inf" become one entry.
	 */
	public void addBlockedDecodedUrlPattern(String value) {
		if (value != null && !value.isEmpty()) {
			value = StringUtil.toLowerCase(value);
			blockedDecodedUrlPatterns.add(value);
		}
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Collection<String> getBlockedDecodedUrlPatterns() {
		return blockedDecodedUrlPatterns;
	}

	public void addBlockedEncodedUrlPattern(String value) {
		if (value != null && !value.isEmpty()) {
			value = StringUtil.toLowerCase(value);

			// Lowercasing first means "%2E" and "%2e" end up as the same entry in the URL-encoding
			// set, while a pattern such as "..;" goes to the other set.
			if (value.charAt(0) == '%') {
				blockedEncodedUrlPatternsForUrlEncoding.add(value);
			} else {
				blockedEncodedUrlPatternsForOthers.add(value);
			}
		}
	}

	public Collection<String> getBlockedEncodedUrlPatternsForUrlEncoding() {
		return blockedEncodedUrlPatternsForUrlEncoding;
	}

	public Collection<String> getBlockedEncodedUrlPatternsForOthers() {
		return blockedEncodedUrlPatternsForOthers;
	}

	public void setHasVirtualHostHostNameAndPortMapping() {
		hasVirtualHostHostNameAndPortMapping = true;
	}

	public boolean hasVirtualHostHostNameAndPortMapping() {
		return hasVirtualHostHostNameAndPortMapping;
	}

	/**
	 * Delegates to setSessionRoutingRule, so both setters write the same field and whichever is
	 * called last wins.
	 */
	public void setStickyRoutingConfig(String encodingRule) {
		setSessionRoutingRule(encodingRule);
	}

	public Pipeline getPipeline() {
		return pipeline;
	}

	public void setPipeline(Pipeline pipeline) {
		this.pipeline = pipeline;
	}
	
}
