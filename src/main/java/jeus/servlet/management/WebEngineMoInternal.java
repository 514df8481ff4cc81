/*
 * Exposes a web container to JMX by wrapping the WebContainerManager passed in as the target,
 * reporting its configuration and statistics and running management operations on its contexts and
 * WebtoB listeners. Child MBeans reach this object through addChild and removeChild, which sort
 * their ObjectNames by JEUS type into session-container and web-listener lists. Deployers feed the
 * context-name map through addWebModuleObjectName and removeWebModuleObjectName. Most public
 * methods first check one of two resource permissions built in makePermissions, an info one for
 * reads and a control one for changes, so those fields must be filled before the guarded methods
 * are called. Work is then handed to the manager, a Context, its WebModuleDeployer or a
 * Connector's WebListenerMoInternal.
 */
package jeus.servlet.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.deploy.deployer.state.ApplicationState;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.servlet.WebEngineStatsHolder;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.Connector;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.filter.FilterFactory;
import jeus.servlet.jsp.compiler.PreCompiler;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HostInfo;
import jeus.util.JeusException;
import jeus.util.message.JeusMessageBundles;
import jeus.util.server.constants.SystemAppID;
import jeus.xml.binding.jeusDD.SessionConfigType;

public class WebEngineMoInternal extends J2EEManagedObjectSupport implements WebEngineMoInternalMBean {
	/**
	 * Shared filter factory; getRequestProcessingFlow asks it for the filter names that apply to a
	 * servlet path.
	 */
	private static final FilterFactory FILTER_FACTORY = FilterFactory.getInstance();

	private WebContainerManager webContainerManager;

	/**
	 * ObjectNames of child MBeans whose JEUS type is SessionContainer, SessionContainerCentral or
	 * SessionContainerP2P, kept in step with the parent's child list by addChild and removeChild.
	 */
	private Vector<ObjectName> sessionContainers = new Vector<ObjectName>();

	private WebEngineStatsHolder webEngineStats;

	private ResourcePermission webEngineInfoPermission;
	private ResourcePermission webEngineControlPermission;

	/**
	 * Context name to web module ObjectName; a later put for the same name replaces the earlier
	 * entry, and the concurrent map lets getWebModules copy values while deployers add or remove
	 * entries.
	 */
	private Map<String, ObjectName> contextNames = new ConcurrentHashMap<String, ObjectName>();

	/**
	 * ObjectNames of children of JEUS type WebListener, searched by getListenerByName.
	 */
	private Vector<ObjectName> webListeners = new Vector<ObjectName>();

	/**
	 * The target is cast unchecked, so anything other than a WebContainerManager fails here with a
	 * ClassCastException.
	 */
	public WebEngineMoInternal(Object target, ObjectName parent) {
		super(parent);
		webContainerManager = (WebContainerManager) target;
		webEngineStats = new WebEngineStatsHolder();
	}
	
	@Deprecated
	public String[] getContextGroups() {
		return new String[0];
	}
	
	@Deprecated
	public ObjectName getContextGroup(String ctxGrpName) {
		return null;
	}
	
	@Deprecated
	public String[] getDestroyedGroups() {
		return new String[0];
	}
	
	@Deprecated
	public String[] getWebtConnectionGroup() {
		return new String[0];
	}

	/**
	 * Registers the new object under JEUS type WebEngine and records it in parentKeyMap, the same
	 * map startTree later uses to turn child ObjectNames back into objects.
	 */
	public static J2EEManagedObject createMBean(String mBeanName, ObjectName parent, Object target)
			throws InstanceAlreadyExistsException {
		WebEngineMoInternal object = new WebEngineMoInternal(target, parent);
		return object
				.createMBean(mBeanName, "JeusService", parent, parentKeyMap, "WebEngine");
	}

	/**
	 * Starts the web engine MBean and, below it, every registered MBean of its tree.
	 */
	public void startRecursive() {
		startTree(this);
	}

	/**
	 * Depth-first, parent before children: for a tree engine to listener to pool, the engine
	 * starts, then the listener, then the pool; a child name missing from parentKeyMap is skipped
	 * along with its whole subtree.
	 */
	private static void startTree(J2EEManagedObjectSupport object) {
		object.start();
		for (ObjectName child : object.getChildren()) {
			J2EEManagedObjectSupport childObject = parentKeyMap.get(child);
			if (childObject != null) {
				startTree(childObject);
			}
		}
	}

	@Override
	public void addChild(ObjectName pChild) {
		// The three session types and WebListener do not overlap, so a child lands in at most one
		// local list, and every child is passed on to the superclass whatever its type.
		String jeusType = JMXUtility.getJeusType(pChild);
		if (jeusType.equals("SessionContainer") || jeusType.equals("SessionContainerCentral")
				|| jeusType.equals("SessionContainerP2P")) {
			sessionContainers.add(pChild);
		}
		if (jeusType.equals("WebListener")) {
			webListeners.add(pChild);
		}
		super.addChild(pChild);
	}

	@Override
	public void removeChild(ObjectName pChild) {
		// Mirror of addChild, so a child removed here leaves both local lists and the superclass's
		// children.
		String jeusType = JMXUtility.getJeusType(pChild);
		if (jeusType.equals("WebListener")) {
			webListeners.remove(pChild);
		}
		if (jeusType.equals("SessionContainer") || jeusType.equals("SessionContainerCentral")
				|| jeusType.equals("SessionContainerP2P")) {
			sessionContainers.remove(pChild);
		}
		super.removeChild(pChild);
	}

	/**
	 * Builds the permission name from the parent MBean's own name through a proxy, for example a
	 * parent name of app becomes app.web.
	 */
	protected String initPermissionName() {
		J2EEManagedObjectMBean module = (J2EEManagedObjectMBean) ClientSideJMXUtility
				.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		String name = module.getPermissionName();
		name += ".web";
		return name;
	}

	@Override
	protected void makePermissions() {
		super.makePermissions();
		webEngineInfoPermission = PermissionMaker.makeResourcePermission(permissionName, "webEngineInfo");
		webEngineControlPermission = PermissionMaker.makeResourcePermission(permissionName, "webEngineControl");
	}

	@Override
	public String getConfigInfo() {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineInfoPermission);
		return webContainerManager.getWebContainerDescriptor().getDescriptorAsString();
	}

	@Override
	public String getSessionConfigInfo() {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineInfoPermission);
		return webContainerManager.getWebContainerDescriptor().getSessionConfigAsString();
	}

	/**
	 * Total and free memory are read from the running JVM on each call and written into the holder
	 * before the value snapshot is taken, so the result reflects the moment of the call.
	 */
	public Stats getstats() {
		SecurityCommonService.checkPermissionWithRuntimeException(getstatsPermission);
		
		Runtime rt = Runtime.getRuntime();
		webEngineStats.getTotalMemory().setValue(rt.totalMemory());
		webEngineStats.getFreeMemory().setValue(rt.freeMemory());

		return webEngineStats.toValueObject();
	}
	
	@Deprecated
	public boolean getServerStatus() {
		return false;
	}

	/**
	 * Reads monitoring period index 3, the same index setcheckClassReload writes; the getter and
	 * setter for each period must keep matching indices.
	 */
	public long getcheckClassReload() {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineInfoPermission);
		return webContainerManager.getMonitoringPeriod(3);
	}

	/**
	 * Uses index 2, matching setcheckSession.
	 */
	public long getcheckSession() {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineInfoPermission);
		return webContainerManager.getMonitoringPeriod(2);
	}

	/**
	 * Uses index 0, matching setcheckThreadPool.
	 */
	public long getcheckThreadPool() {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineInfoPermission);
		return webContainerManager.getMonitoringPeriod(0);
	}

	public void setcheckClassReload(long period) {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		webContainerManager.setMonitoringPeriod(period, 3);
	}

	public void setcheckSession(long period) {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		webContainerManager.setMonitoringPeriod(period, 2);
	}

	public void setcheckThreadPool(long period) {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		webContainerManager.setMonitoringPeriod(period, 0);
	}

	public String[] getWebModules() throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineInfoPermission);
		
		// Works on a copy so that the filtering below never removes entries from contextNames
		// itself.
		Collection<ObjectName> objectNames = new ArrayList<ObjectName>(contextNames.values());
		Iterator<ObjectName> iterator = objectNames.iterator();
		
		while (iterator.hasNext()) {
			ObjectName objectName = iterator.next();
			
			String keyProperty = objectName.getKeyProperty("name");
			
			// The JSON command system module is always hidden; the admin module is hidden only on
			// the admin server and matched ignoring case, so a module named WEBADMIN in any letter
			// case is dropped there.
			if (SystemAppID.JSONCOMMAND.id.equals(keyProperty)) {
				iterator.remove();
			}
			else if (webContainerManager.isAdminServer()
					&& keyProperty.equalsIgnoreCase(SystemAppID.WEBADMIN.id)) {
				iterator.remove();
			}
		}
		
		return JMXUtility.getAsStringArray(objectNames);
	}

	public String[] getSessionContainers() throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineInfoPermission);
		return JMXUtility.getAsStringArray(sessionContainers);
	}

	public String[] getWebListeners() throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineInfoPermission);
		
		return JMXUtility.getAsStringArray(webListeners);
	}

	public void addWebModuleObjectName(String contextName, ObjectName objectName) {
		// Overwrites any ObjectName already stored for the same context name.
		contextNames.put(contextName, objectName);
	}

	public ObjectName getContextByName(String contextName) {
		return contextNames.get(contextName);
	}

	/**
	 * Any failure from the manager, such as an unparsable timeout string, reaches the JMX caller
	 * as an IllegalArgumentException carrying the original cause.
	 */
	public void setSessionTimeout(String timeout) {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		try {
			webContainerManager.setSessionTimeout(timeout);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getSessionTimeout() {
		// Returns the timeout as text, for example 30 becomes "30", and an empty string when the
		// container descriptor has no session configuration.
		SessionConfigType sessionDescType = webContainerManager.getWebContainerDescriptor().getSessionDescType();

		if (sessionDescType != null)
			return (sessionDescType.getTimeout()) + "";
		else
			return "";
	}

	/**
	 * Linear scan comparing each listener's name key property; the first match wins and null means
	 * no listener has that id.
	 */
	public ObjectName getListenerByName(String listenerId) {
		ObjectName objName;
		Enumeration elements;

		elements = webListeners.elements();
		while (elements.hasMoreElements()) {
			objName = (ObjectName) elements.nextElement();
			if (objName.getKeyProperty("name").equals(listenerId))
				return objName;
		}
		return null;
	}

	public void removeWebModuleObjectName(String contextName) {
		contextNames.remove(contextName);
	}
	
	@Deprecated
	public boolean reload() {
		return false;
	}

	@Override
	public boolean reloadContext(String contextName) throws JeusManagementException {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		
		Context context = webContainerManager.getContextByName(contextName);

		if (context != null) {
			try {
				context.execReloadWithException(false);
				return true;
			}
			catch (Exception e) {
				if (logger.isLoggable(JeusMessage_WebContainer0._1550_LEVEL)) {
					logger.log(JeusMessage_WebContainer0._1550_LEVEL, JeusMessage_WebContainer0._1550, contextName, e);
				}
				
				throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1550,
						new Object[] { contextName }), e);
			}
		}
		
		throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1549,
				new Object[] { contextName }));
	}
	
	@Deprecated
	public boolean restartContext(String contextName) {
		return false;
	}

	/**
	 * Returns false for an unknown context, a context without a deployer, or one deployed inside
	 * an EAR, which is logged and left alone. The deployer is started only when it is in
	 * DISTRIBUTED state; in any other state nothing is done and true is still returned. Start
	 * failures are logged and give false.
	 */
	public boolean resumeContext(String contextName) {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		
		Context context = webContainerManager.getContextByName(contextName);
		if (context == null)
			return false;
		WebModuleDeployer webModuleDeployer = context.getDeployer();
		if(webModuleDeployer == null )
			return false;
		if( webModuleDeployer.getEARDeployer() != null){
            if (logger.isLoggable(JeusMessage_WebContainer0._1554_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1554_LEVEL, JeusMessage_WebContainer0._1554,
                		new Object[] { context.getContextName() });
			}
			return false;
		}

		try {
			if (webModuleDeployer.getState() == ApplicationState.DISTRIBUTED)
				webModuleDeployer.start();
			return true;
		}
		catch (Exception e) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1508_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1508_LEVEL, JeusMessage_WebContainer0._1508,
						new Object[] { "resume", contextName }, e);
			}
			return false;
		}
	}

	/**
	 * Same checks as resumeContext, but the deployer is stopped whatever its current state;
	 * failures are logged with the action name suspend and give false.
	 */
	public boolean suspendContext(String contextName) {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		Context context = webContainerManager.getContextByName(contextName);

		if (context == null)
			return false;

		WebModuleDeployer webModuleDeployer = context.getDeployer();
		if(webModuleDeployer == null )
			return false;
		if( webModuleDeployer.getEARDeployer() != null ){
			if (logger.isLoggable(JeusMessage_WebContainer0._1553_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1553_LEVEL, JeusMessage_WebContainer0._1553,
						new Object[] { context.getContextName() });
			}
			return false;
		}

		try {
			webModuleDeployer.stop();
			return true;
		}
		catch (Exception e) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1508_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1508_LEVEL, JeusMessage_WebContainer0._1508,
						new Object[] { "suspend", contextName }, e);
			}
			return false;
		}
	}

	public boolean clearStatContext(String contextName) {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		Context context = webContainerManager.getContextByName(contextName);

		if (context != null) {
			// Servlet statistics are cleared before the context's own statistics; false only when
			// the context name is unknown.
			context.getServletManager().clearServletStats();
			context.clearStatistic();
			return true;
		}
		return false;
	}
	
	public boolean clearStatContexts() {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		// Iterates the list returned by getSnapshotContextList and always returns true, including
		// when there are no contexts.
		Collection<Context> contexts = webContainerManager.getSnapshotContextList();
		
		for (Context context: contexts) {
			context.getServletManager().clearServletStats();
			context.clearStatistic();
		}
		return true;
	}

	@Deprecated
	public boolean terminateContext(String contextName) {
		return false;
	}
	
	@Override
	public boolean resumeWebtobListener(String listenerId) {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		
		Map<String, Connector> connectors = webContainerManager.getConnectors();
		if (connectors == null)
			return false;
		Connector connector = connectors.get(listenerId);
		if (connector == null)
			return false;
		if (!connector.getListenerType().equals("WebtobConnector"))
			return false;
		WebListenerMoInternal mbean = connector.getMBean();
		try {
			mbean.resume();
			return true;
		}
		catch (Exception e) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1509_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1509_LEVEL, JeusMessage_WebContainer0._1509,
						new Object[] { "resume", listenerId }, e);
			}
			return false;
		}
	}

	@Override
	public boolean suspendWebtobListener(String listenerId) throws JeusException {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		Map<String, Connector> connectors = webContainerManager.getConnectors();
		if (connectors == null)
			return false;
		Connector connector = connectors.get(listenerId);
		if (connector == null)
			return false;
		if (!connector.getListenerType().equals("WebtobConnector"))
			return false;
		WebListenerMoInternal mbean = connector.getMBean();
		try {
			mbean.suspend();
			return true;
		}
		catch (Exception e) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1509_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1509_LEVEL, JeusMessage_WebContainer0._1509,
						new Object[] { "suspend", listenerId }, e);
			}
			return false;
		}
	}

	@Deprecated
	public Vector<String> getContextGroupNames() {
		return new Vector<String>();
	}

	@Deprecated
	public boolean suspendContextGroup(String groupName) {
		return false;
	}

	@Deprecated
	public boolean resumeContextGroup(String groupName) {
		return false;
	}

	@Deprecated
	public boolean clearStatContextGroup(String groupName) {
		return false;
	}

	@Deprecated
	public boolean restartContextGroup(String groupName) {
		return false;
	}

	@Deprecated
	public boolean terminateContextGroup(String groupName) {
		return false;
	}

	@Override
	public List<String> getRequestProcessingFlow(String urlPattern, String hostName) throws JeusManagementException {
		if (urlPattern == null)
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1573));

		HostInfo hostInfo = null;
		if (hostName != null)
			hostInfo = new HostInfo(hostName);

		Context context = webContainerManager.getContextByPath(hostInfo, urlPattern, null);
		if (context == null) {
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1574));
		}

		int index = urlPattern.indexOf('/', 1); // get first following "/" in pattern
		if (index < 0)
			return Collections.emptyList();
		// Drops the first path segment, then any query, then any path parameter:
		// /shop/cart;jsessionid=1?item=2 becomes /cart;jsessionid=1?item=2, then
		// /cart;jsessionid=1, then /cart. A pattern with no second slash, such as /shop, gives an
		// empty list.
		String revisedUrlPattern = urlPattern.substring(index);
		index = revisedUrlPattern.indexOf('?');
		if (index > 0) {
			revisedUrlPattern = revisedUrlPattern.substring(0, index);
		}
		int semicolonIndex = revisedUrlPattern.indexOf(';');
		if (semicolonIndex > 0) {
			revisedUrlPattern = revisedUrlPattern.substring(0, semicolonIndex);
		}
		MapperResult<ExecutionWrapper> result = context.getServletManager().lookupServlet(revisedUrlPattern);
		// No servlet match, or a match on the static resource servlet, gives an empty flow.
		if (result == null || result.wrapper().getName().equals("jeus.servlet.servlets.ResourceServlet")) {
			return Collections.emptyList();
		}
		// The flow lists the filter names for the path in the order the factory returns them, with
		// the servlet name appended last.
		List<String> requestFlow = FILTER_FACTORY.getRequestFilterFlow(revisedUrlPattern, result.wrapper());
		requestFlow.add(result.wrapper().getName());
		return requestFlow;
	}

	@Override
	public Map<String, String> precompileJsps(String contextName, String appId, String inclusivePaths,
			String excludedPaths) throws JeusManagementException {
		SecurityCommonService.checkPermissionWithRuntimeException(webEngineControlPermission);
		
		if(contextName != null && appId != null)
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1572));
		
		Context context = null;
		if(contextName != null)
			context = webContainerManager.getContextByName(contextName);
		else {
			if(appId == null)
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1574));
			try {
				context = webContainerManager.getContextByApplicationID(appId);
			}
			catch(IllegalArgumentException e) {
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1575));
			}
		}
				
		if (context == null)
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1574));

		if (!context.enableJSP()) {
			throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3049,
					new Object[] { contextName }));
		}

		// This empty map is replaced by whatever preCompile returns in either branch.
		Map<String, String> outputList = new ConcurrentHashMap<String, String>();

		PreCompiler precompiler = new PreCompiler(context, excludedPaths);
		if (inclusivePaths != null) {
			outputList = precompiler.preCompile(inclusivePaths);
		}
		else {
			// no inclusive paths given: pass null to the precompiler
			outputList = precompiler.preCompile(null);
		}

		return outputList;
	}
}
