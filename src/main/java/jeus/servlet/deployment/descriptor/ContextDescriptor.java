/*
 * Holds the settings of one web context read from its JEUS web descriptor: paths, reload
 * behaviour, indexing and download rules, aliases, encodings, naming references, async thread
 * pools, cookie handling and a request pipeline. It is filled after construction through setters
 * and add methods. setContextName, setContextPath, setDocumentBase, addAliasing and
 * addUrlMappingRequestEncoding validate their input and throw DescriptorException on bad values.
 * The allowIndexing, denyDownload, aliasing and URL encoding collections are created lazily, so
 * their getters return null until an entry is added. Per-URL request encodings are collected first
 * and only become a lookup structure once buildUrlMappingRequestEncodingMaps is called.
 */
package jeus.servlet.deployment.descriptor;

import static jeus.servlet.logger.message.JeusMessage_WebContainer0.*;
import static jeus.util.message.JeusMessageBundles.getMessage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.descriptor.WebSocketDescriptor;
import jeus.servlet.util.FileUtil;
import jeus.servlet.valve.Pipeline;
import jeus.servlet.valve.PipelineImpl;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.EnvType;
import jeus.xml.binding.jeusDD.JeusWebservicesClientDdType;
import jeus.xml.binding.jeusDD.JndiRefType;
import jeus.xml.binding.jeusDD.PropertiesType;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.WebCommonLogType;

public class ContextDescriptor implements Serializable {
	private static final long serialVersionUID = 7L;
	/*
	 * jeusweb 설정 
	 */	
	private String contextName;			
	private String contextPath;				
	private String documentBase;				
	private String applicationID;
	private boolean autoReload;			
	/**
	 * WarFile sets this true only when jeus-web-dd.xml was read from disk. A plan-supplied or
	 * empty descriptor leaves it false.
	 */
	private boolean isDDfileExist;			// (true | false)
	private boolean checkOnDemand;			
	private boolean useJvmHotSwap;				// (true | false)
	/**
	 * Starts at 30000 and is stored unchecked by setReloadTimeOut.
	 */
	private long reloadTimeOut = 30000L;
	
	/**
	 * JSP stays enabled unless setEnableJSP(false) is called.
	 */
	private boolean enableJsp = true;			// (true | false)
	/**
	 * Created eagerly, so getAddedClassPath never returns null.
	 */
	private List<String> addedClassPath = new ArrayList<String>();
	@Deprecated
	private int maxInstancePoolSize = -1;
	private List<String> allowIndexing;
	/**
	 * Keyed by rule kind. addDenyDownload rewrites values for the keys "extension" and "directory"
	 * before storing them.
	 */
	private Map<String, List<String>> denyDownload;
	/**
	 * Maps an alias name, wrapped in slashes, to an absolute path that ends with the platform
	 * separator.
	 */
	private Map<String, String> aliasing;
	private FileCachingDescriptor fileCaching;
	private boolean usingJeusLoginManager;
	
	private List<EnvType> envType;
	private JndiRefType ejbRefType;
	private JndiRefType resRefType;
	private JndiRefType resEnvRefType;
	private JndiRefType messageDestRefType;
	private JeusWebservicesClientDdType serviceRefType;
	private Map<String, String> jspConfig;
	private boolean webinfFirst;

	/**
	 * The packages specified in this list will be excluded from WEB-INF first search policy. 
	 */
	private List<String> webinfFirstExcludedPackage;	
	
	private boolean isFastDeploy;
	
	private boolean isKeepGenerated;
	
	/** 
	 * 강제로 적용되는 request encoding
	 */
	private String forcedRequestEncoding;
	
	/**
	 * client 가 보낸 request encoding 을 우선하는 경우의 request encoding
	 */
	private String clientOverrideRequestEncoding;
	
	/**
	 * 기본 request encoding
	 */
	private String defaultRequestEncoding;
	
	/**
	 * 강제로 적용되는 response encoding
	 */
	private String forcedResponseEncoding;
	
	/**
	 * 기본 response encoding
	 */
	private String defaultResponseEncoding;
	
	/**
	 * Built from urlMappingRequestEncoding by buildUrlMappingRequestEncodingMaps and null until
	 * then.
	 */
	private UrlMappingRequestEncodingMaps urlMappingRequestEncodingMaps;
	
	/**
	 * Raw url-to-encoding pairs that have been collected but not yet built into the maps above.
	 */
	private Map<String, String> urlMappingRequestEncoding; // url mapping 별 request encoding
	
	/*
	 * jeusweb 설정
	 * @see jeus.xml.binding.jeusDD.ContextType (jeus-web-dd.xml)
	 */
	private WebCommonLogType logging;
	private PropertiesType properties;	
	private boolean isAttachStacktrace;
	private ContextType jeusWebDDType;
	private SessionConfigType sessionDescType;

	/**
	 * Used for a timeout value of an asynchronous processing. (in millis)
	 */
	private long asyncTimeoutMillis;
	
	/**
	 * Thread pool descriptor for asynchronous background threads.
	 */
	private WebContainerManagedThreadPoolDescriptor asyncBackgroundThreadPoolDescriptor;
	
	/**
	 * Thread pool descriptor for asynchronous dispatch threads.
	 */
	private WebContainerManagedThreadPoolDescriptor asyncDispatchThreadPoolDescriptor;

    private String redirectStrategyRefClass;

    /**
     * Whether the encoding rule is applied to cookie values.
     */
    private boolean cookieValueApplyEncodingRule;
    
    /**
     * Specifies a charset which should be used to encode a cookie value.
     */
    private String cookieValueCharsetEncoding;
    
    /**
     * Error response codes configured for keep-alive handling.
     */
    private final Set<Integer> keepAliveErrorResponseCodes = new HashSet<Integer>(); 
    
    /**
     * Java2 security permission
     */
    private String javaSecurityPermissionSpec;
    
    /**
     * websocket descriptor
     */
    private WebSocketDescriptor webSocketDescriptor;
    
    
    private long sendFileSizeThreshold;
    
    /**
     * Name of the session cluster used by this context.
     */
    private String targetSessionClusterName;
    
    /**
     * Whether this is a Node Java context.
     */
	private boolean isNodeJavaContext;

	/**
	 * Pipeline
	 */
	private Pipeline pipeline = new PipelineImpl();

	/**
	 * 생성자만 제공하고 각종 필드들은 public set 메소드를 통해 설정한다.
	 */
	public ContextDescriptor() {}
	
	/**
	 * Returns the flag as the text "true" or "false". isAutoReload gives the same value as a
	 * boolean.
	 */
	public String getAutoReload() {
		return String.valueOf(this.autoReload);
	}
	
	/**
	 * Returns the context name, which is null until setContextName succeeds.
	 */
	public String toString(){
		return this.contextName;
	}
	
	public void setContextName(String name) throws DescriptorException {
		// Null and empty names are rejected. The name is not trimmed, so a name made only of
		// spaces is accepted.
		if(name == null || name.isEmpty())
			throw new DescriptorException(_1256);
		this.contextName = name;
	}
	
	public String getContextName(){
		return this.contextName;
	}
	
	public void setContextPath(String contextPath) throws DescriptorException {
		// A null value is ignored and keeps the previous path. Otherwise the value is trimmed and
		// must then start with "/", so " /shop " is stored as "/shop" while "shop" throws.
		if(contextPath != null){
			contextPath = contextPath.trim();
			if(!contextPath.startsWith("/"))
				throw new DescriptorException(_1300, contextPath);
			this.contextPath = contextPath;
		}
	}
	
	public String getContextPath(){
		return this.contextPath;
	}
	
	public void setDocumentBase(String docBase) throws DescriptorException {
		if(docBase == null) {
			throw new DescriptorException(_1200);
		}
		// The checks run in order: null, then blank after trimming, then not absolute according to
		// FileUtil.isAbsolutePath, each with its own message.
		docBase = docBase.trim();
		if(docBase.isEmpty()) {
			throw new DescriptorException(_1201);
		}
		if(!FileUtil.isAbsolutePath(docBase)){
			throw new DescriptorException(_1202, docBase);
		}
		
		// On a platform whose separator is a backslash, forward slashes are converted, so a path
		// given as "C:/web/app" is stored as "C:\web\app". Other platforms keep the path as given.
		if(File.separatorChar == '\\' && docBase.contains("/")) {
			docBase = docBase.replace('/',File.separatorChar);
		}
		this.documentBase = docBase;
	}
	
	public String getDocumentBase(){
		return this.documentBase;
	}
	
	public void setAutoReload(boolean reloading){
		this.autoReload = reloading;
	}
	
	public void setCheckOnDemand(boolean ondemand){
		this.checkOnDemand = ondemand;
	}
	
	public void setReloadTimeOut(long timeOut){
		this.reloadTimeOut = timeOut;
	}
	
	public void setEnableJSP(boolean enable){ this.enableJsp = enable; }
	
	public void addAddedClassPath(String classPath){
		// Null class paths are skipped, and the remaining entries keep their insertion order.
		if(classPath != null)
			this.addedClassPath.add(classPath);
	}
	
	public void setMaxInstancePoolSize(int size){
		this.maxInstancePoolSize = size;
	}
	
	public void addAllowIndexing(String dir){
		if(dir != null){
			if(this.allowIndexing == null)
				this.allowIndexing = new ArrayList<String>();
			// Normalized to slash-wrapped form, so "images" is stored as "/images/".
			dir = correctDirFormat(dir);
			this.allowIndexing.add(dir);
		}
	}
	
	public void addDenyDownload(String key, String value){
		// Only a non-null value adds anything, and the list for a key is created the first time
		// that key is used.
		if(value != null){
			if(this.denyDownload == null)
				this.denyDownload = new HashMap<String, List<String>>();
			
			List<String> list = this.denyDownload.get(key);
			if(list == null){
				list = new ArrayList<String>();
				this.denyDownload.put(key, list);
			}
			
			// A leading dot is removed from extensions, so ".jsp" becomes "jsp". Directories are
			// wrapped in slashes, so "WEB-INF" becomes "/WEB-INF/". Values under other keys are
			// stored unchanged, and repeated values are appended again.
			if(key.equals("extension") && value.startsWith(".")){
				value = value.substring(1);
			} else if(key.equals("directory")){
				value = correctDirFormat(value);
			}
			list.add(value);
		}
	}
	
	public Map<String, String> getAliasing(){
		return this.aliasing;
	}
	
	public void addAliasing(String name, String path) throws DescriptorException{
		// The call does nothing unless both the name and the path are non-null.
		if(name != null && path != null){
			name = correctDirFormat(name);
			
			File realpath = new File(path);
			// A relative path throws, with the normalized name and the original path as message
			// arguments.
			if(!realpath.isAbsolute()){
				throw new DescriptorException(_1259, new String[]{name, path});
			}
			
			if(this.aliasing == null)
				this.aliasing = new HashMap<String, String>();
			// A trailing separator is added once, so "/data/img" is stored as "/data/img/" on a
			// platform that uses "/".
			if(!path.endsWith(File.separator))
				path += File.separator;
			// An existing alias with the same normalized name is replaced.
			this.aliasing.put(name, path);
		}
	}
	
	public void setFileCaching(FileCachingDescriptor fc){
		this.fileCaching = fc;
	}
	
	public void setJspConfig(Map<String, String> jspConf){
		this.jspConfig = jspConf;
	}
	
	public void setWebinfFirst(boolean value){
		this.webinfFirst = value;
	}
	
	public void setWebinfFirstExcludedPackage(List<String> list){
		this.webinfFirstExcludedPackage = list;
	}
	
	public List<String> getWebinfFirstExcludedPackage(){
		// An empty list is reported as null, so callers only need to check for null.
		if (this.webinfFirstExcludedPackage == null || this.webinfFirstExcludedPackage.isEmpty())
			return null;
		else
			return this.webinfFirstExcludedPackage;
	}
	
	public boolean isAutoReload(){
		return this.autoReload;
	}
	
	/**
	 * The primitive field is autoboxed, so the result is never null.
	 */
	public Long getReloadTimeOut(){
		return this.reloadTimeOut;
	}
	
	public boolean isCheckOnDemand(){
		return this.checkOnDemand;
	}
	
	public boolean isJspEnable(){
		return this.enableJsp;
	}
	
	public List<String> getAddedClassPath(){
		return this.addedClassPath;
	}
	
	public int getMaxInstancePoolSize(){
		return this.maxInstancePoolSize;
	}
	
	public List<String> getAllowIndexing(){
		return this.allowIndexing;
	}
	
	public Map<String, List<String>> getDenyDownload(){
		return this.denyDownload;
	}
	
	public FileCachingDescriptor getFileCaching(){
		return this.fileCaching;
	}
	
	/**
	 * Adds a leading and a trailing "/" only where they are missing: "a" becomes "/a/", "/a/"
	 * stays unchanged, and "" becomes "/".
	 */
	private String correctDirFormat(String dir){
		String fs = "/";
		if(!dir.startsWith(fs))
			dir = fs + dir;
		if(!dir.endsWith(fs))
			dir += fs;
		return dir;
	}
	
	public Map<String, String> getJspConfig(){
		return this.jspConfig;
	}
	
	public boolean isWebinfFirst(){
		return this.webinfFirst;
	}
	
	/**
	 * Builds one line each for the virtual host, context path, document base, effective
	 * major.minor version and class loading, followed by the session information. Labels are
	 * padded with spaces so the colons align. webAppDescriptor and webModuleDeployer are
	 * dereferenced here, so both must be non-null.
	 */
	public String printDescriptor(String targetVirtualHostName, WebAppDescriptor webAppDescriptor, WebModuleDeployer webModuleDeployer){
		StringBuilder buffer = new StringBuilder();
		buffer.append("- ").append(getMessage(_1207)).append("    : ").append(targetVirtualHostName).append('\n');
		buffer.append("- ").append(getMessage(_1208)).append("    : ").append(this.contextPath).append('\n');
		buffer.append("- ").append(getMessage(_1209)).append("   : ").append(this.documentBase).append('\n');
		buffer.append("- ").append(getMessage(_1206)).append("  : ");
		buffer.append(webAppDescriptor.getEffectiveMajorVersion()).append('.').append(webAppDescriptor.getEffectiveMinorVersion()).append('\n');
		
		buffer.append("- ").append(getMessage(_1205)).append("   : ");
		buffer.append(webModuleDeployer.getApplicationDeploymentDescription().getClassLoading()).append('\n');
		
		String sessionDescriptorTypeInfo = SessionDescriptor.getSessionDescriptorTypeInformation(this.sessionDescType);
		// A null session summary adds nothing.
		if (sessionDescriptorTypeInfo != null) {
			buffer.append(sessionDescriptorTypeInfo);
		}
		
		return buffer.toString();
	}
	
	public WebCommonLogType getLogging(){
		return this.logging;
	}
	
	public void setLogging(WebCommonLogType logging){
		this.logging = logging;
	}
	
	public boolean isFastDeploy() {
		return isFastDeploy;
	}

	public void setFastDeploy(boolean isFastDeploy) {
		this.isFastDeploy = isFastDeploy;
	}
	
	public boolean isKeepGenerated() {
		return isKeepGenerated;
	}

	public void setKeepGenerated(boolean isKeepGenerated) {
		this.isKeepGenerated = isKeepGenerated;
	}

	public PropertiesType getProperties() {
		return properties;
	}

	public void setProperties(PropertiesType properties) {
		this.properties = properties;
	}

	public List<EnvType> getEnvType() {
		return envType;
	}
	public void setEnvType(List<EnvType> envType) {
		this.envType = envType;
	}
	public JndiRefType getEjbRefType() {
		return ejbRefType;
	}
	
	public void setEjbRefType(JndiRefType ejbRefType) {
		this.ejbRefType = ejbRefType;
	}

	public JndiRefType getResRefType() {
		return resRefType;
	}

	public void setResRefType(JndiRefType resRefType) {
		this.resRefType = resRefType;
	}

	public JndiRefType getResEnvRefType() {
		return resEnvRefType;
	}

	public void setResEnvRefType(JndiRefType resEnvRefType) {
		this.resEnvRefType = resEnvRefType;
	}

	public JndiRefType getMessageDestRefType() {
		return messageDestRefType;
	}

	public void setMessageDestRefType(JndiRefType messageDestRefType) {
		this.messageDestRefType = messageDestRefType;
	}

	public JeusWebservicesClientDdType getServiceRefType() {
		return serviceRefType;
	}

	public void setServiceRefType(JeusWebservicesClientDdType serviceRefType) {
		this.serviceRefType = serviceRefType;
	}

	public void setAttachStacktrace(boolean attach){
		this.isAttachStacktrace = attach;
	}
	
	public boolean isAttachStacktrace(){
		return this.isAttachStacktrace;
	}

	public String getForcedRequestEncoding() {
		return forcedRequestEncoding;
	}
	public void setForcedRequestEncoding(String forcedRequestEncoding) {
		this.forcedRequestEncoding = forcedRequestEncoding;
	}
	public String getClientOverrideRequestEncoding() {
		return clientOverrideRequestEncoding;
	}
	public void setClientOverrideRequestEncoding(
			String clientOverrideRequestEncoding) {
		this.clientOverrideRequestEncoding = clientOverrideRequestEncoding;
	}
	public String getDefaultRequestEncoding() {
		return defaultRequestEncoding;
	}
	public void setDefaultRequestEncoding(String defaultRequestEncoding) {
		this.defaultRequestEncoding = defaultRequestEncoding;
	}
	
	public UrlMappingRequestEncodingMaps getUrlMappingRequestEncodingMaps() {
		return urlMappingRequestEncodingMaps;
	}
	
	/**
	 * 각 Url Mapping 별 Request Encoding 정보 추가
	 * @param url 
	 * @param encoding
	 * @throws DescriptorException 
	 */
	public void addUrlMappingRequestEncoding(String url, String encoding) throws DescriptorException {
		// The map is created on the first call.
		if (urlMappingRequestEncoding == null) {
			urlMappingRequestEncoding = new HashMap<String, String>();
		}
		// put stores the new value before the check, so a conflicting encoding has already
		// overwritten the old one when the exception is thrown. For example, ("/a", "UTF-8")
		// followed by ("/a", "EUC-KR") throws, while adding ("/a", "UTF-8") twice does not.
		final String putObject = urlMappingRequestEncoding.put(url,encoding);
		
		if (putObject != null && !putObject.equals(encoding)) {
			throw new DescriptorException(_1230, url);
		}
	}
	
	/**
	 * UrlMappingRequestEncodingMaps 를 만든다. ( urlMappingRequestEncoding 이 null 이 아닌 경우에만 제작 )
	 */
	public void buildUrlMappingRequestEncodingMaps() {
		// If no mapping has been added before this call, the maps stay null.
		if(urlMappingRequestEncoding != null) {
			urlMappingRequestEncodingMaps = new UrlMappingRequestEncodingMaps(urlMappingRequestEncoding);
		}
	}

	public String getForcedResponseEncoding() {
		return forcedResponseEncoding;
	}
	public void setForcedResponseEncoding(String forcedResponseEncoding) {
		this.forcedResponseEncoding = forcedResponseEncoding;
	}
	public String getDefaultResponseEncoding() {
		return defaultResponseEncoding;
	}
	public void setDefaultResponseEncoding(String defaultResponseEncoding) {
		this.defaultResponseEncoding = defaultResponseEncoding;
	}

	/**
	 * Always returns false.
	 */
	public boolean isWebddCreated(){
		return false;
	}
	
	public void setSessionDescType(SessionConfigType sessionDescType){
		this.sessionDescType = sessionDescType;
	}
	
	public SessionConfigType getSessionDescType(){
		return this.sessionDescType;
	}

  public ContextType getJeusWebDDJaxb() {
    return jeusWebDDType;
  }

  public void setJeusWebDDJaxb(ContextType element) {
    this.jeusWebDDType = element;
  }

  public long getAsyncTimeoutMillis() {
    return asyncTimeoutMillis;
  }

  public void setAsyncTimeoutMillis(long asyncTimeoutMillis) {
    this.asyncTimeoutMillis = asyncTimeoutMillis;
  }

  public void setAsyncBackgroundThreadPoolDescriptor(final WebContainerManagedThreadPoolDescriptor threadPoolDescriptor) {
    this.asyncBackgroundThreadPoolDescriptor = threadPoolDescriptor;
  }

  public void setAsyncDispatchThreadPoolDescriptor(final WebContainerManagedThreadPoolDescriptor threadPoolDescriptor) {
    this.asyncDispatchThreadPoolDescriptor = threadPoolDescriptor;
  }

  public WebContainerManagedThreadPoolDescriptor getAsyncBackgroundThreadPoolDescriptor() {
    return asyncBackgroundThreadPoolDescriptor;
  }

  public WebContainerManagedThreadPoolDescriptor getAsyncDispatchThreadPoolDescriptor() {
    return asyncDispatchThreadPoolDescriptor;
  }
  
  public void setUseJvmHotSwap(boolean useJvmHotSwap){
	  this.useJvmHotSwap = useJvmHotSwap;
  }
  
  public boolean isUseJvmHotSwap(){
	  return this.useJvmHotSwap;
  }

    public void setRedirectStrategyRefClass(String redirectStrategyRefClass) {
        this.redirectStrategyRefClass = redirectStrategyRefClass;
    }

    public String getRedirectStrategyRefClass() {
        return redirectStrategyRefClass;
    }

    /**
     * A null Boolean leaves the current value unchanged, and that value is false unless it was set
     * earlier.
     */
    public void setCookieValueApplyEncodingRule(Boolean b){
    	if(b != null)
    		this.cookieValueApplyEncodingRule = b;
    }
    
    public boolean getCookieValueApplyEncodingRule(){
    	return this.cookieValueApplyEncodingRule;
    }
    
    public void setCookieValueCharsetEncoding(String cookieCharsetEncoding){
    	this.cookieValueCharsetEncoding = cookieCharsetEncoding;
    }
    
    public String getCookieValueCharsetEncoding(){
    	return this.cookieValueCharsetEncoding;
    }
    
    public void addKeepAliveErrorResponseCode(Integer errorCode){
    	// Repeated codes collapse into one entry because the codes are held in a set.
    	this.keepAliveErrorResponseCodes.add(errorCode);
    }
    
    public Set<Integer> getKeepAliveErrorResponseCodes(){
    	// Returns the live set, so changes made by callers affect this descriptor.
    	return this.keepAliveErrorResponseCodes;
    }
    
    public void setUsingJeusLoginManager(boolean using){
    	this.usingJeusLoginManager = using;
    }
    
    public boolean isUsingJeusLoginManager(){
    	return this.usingJeusLoginManager;
    }
    
    public WebSocketDescriptor getWebSocketDescriptor() {
        return webSocketDescriptor;
    }

    public void setWebSocketDescriptor(final WebSocketDescriptor webSocketDescriptor) {
        this.webSocketDescriptor = webSocketDescriptor;
    }

	/**
	 * The threshold is 0 until this is called, and the value is stored unchecked.
	 */
	public void setSendFileSizeThreshold(long sendFileSizeThreshold) {
		this.sendFileSizeThreshold = sendFileSizeThreshold;
	}

	public long getSendFileSizeThreshold() {
		return sendFileSizeThreshold;
	}
	
	/**
	 * sets name of the session cluster used by this context
	 * @param targetSessionClusterName
	 */
	public void setTargetSessionClusterName(String targetSessionClusterName) {
		this.targetSessionClusterName = targetSessionClusterName;
	}
	
	  
	public String getTargetSessionClusterName() {
		return targetSessionClusterName;
	}

  public void setJavaSecurityPermission(final String securityPermissionSpec) {
    this.javaSecurityPermissionSpec = securityPermissionSpec;
  }

  public String getJavaSecurityPermissionSpec() {
    return this.javaSecurityPermissionSpec;
  }
  
  public void setDDfileExist(boolean isDDfileExist) {
	  // WarFile calls this right after building the descriptor.
	  this.isDDfileExist = isDDfileExist;
  }
  
  public boolean isDDfileExist() {
	  return isDDfileExist;
  }

  
  /**
   * Set if it is Node Javaweb application context.
   *
   * @param isNodeJavaContext boolean
   */
  public void setNodeJavaContext(boolean isNodeJavaContext) {
	  this.isNodeJavaContext = isNodeJavaContext;
  }

  /**
   * Return whether it is Java Node Web application.
   *
   * @return boolean
   */
  public boolean isNodeJavaContext() {
	  return this.isNodeJavaContext;
  }

	/**
	 * Return the Pipeline instance that provides processing for all request and responses.
	 *
	 * @return Pipeline instance
	 */
	public Pipeline getPipeline() {
		// Each descriptor starts with its own PipelineImpl, which is replaced only through
		// setPipeline.
		return pipeline;
	}

	/**
	 * Set the Pipeline instance that provides processing for all request and responses.
	 *
	 * @param pipeline Pipeline instance that provides processing for all request and responses.
	 */
	public void setPipeline(Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}
}
