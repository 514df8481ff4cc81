/*
 * Exposes one web listener to JMX, reading and changing its port, security flag and read timeouts
 * through the listener's ConnectionDescriptor. The constructor takes the descriptor from either a
 * Connector or a WebAdaptor, and only a WebAdaptor is kept as target. Every child MBean added to
 * this object is treated as a thread pool. suspend and resume act only when target is a
 * WebtoBConnector, and WebEngineMoInternal calls them for WebtobConnector listeners. Info and
 * control permissions are named from the parent's permission name plus the listener's own name.
 */
package jeus.servlet.management;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.servlet.WJPConnectionInfo;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.servlet.connection.WebAdaptor;
import jeus.servlet.connection.Connector;
import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebtoBThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.JeusException;
import jeus.util.message.JeusMessageBundles;

/**
 * This class provides informations and channel operation methods for clients that
 * use WebListener MBean.
 */
public class WebListenerMoInternal extends J2EEManagedObjectSupport implements WebListenerMoInternalMBean {
	/**
	 * Null when the object was built from a Connector, so the WebtoB operations below do nothing
	 * for it.
	 */
	private WebAdaptor target;
	private ConnectionDescriptor desc;
	private String type;

	/**
	 * Holds every child ObjectName added through addChild, regardless of its JEUS type.
	 */
	private Vector threadPools = new Vector();

	private ResourcePermission webListenerInfoPermission;
	private ResourcePermission webListenerControlPermission;

	public WebListenerMoInternal(Object target, ObjectName parent) {
		super(parent);
		// a TmaxConnector is a Connector, not a WebAdaptor: it has no WebtoB operations
		if (target instanceof Connector) {
			desc = ((Connector) target).getConnectionDescriptor();
		} else {
			this.target = (WebAdaptor) target;
			desc = this.target.getConnectionDescriptor();
		}
	}

	public String[] getThreadPools() throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(webListenerInfoPermission);
		return (JMXUtility.getAsStringArray(threadPools));

	}

	/**
	 * Linear scan on the name key property; returns the first match, or null when no pool has that
	 * id.
	 */
	public ObjectName getPoolByName(String poolId) {
		ObjectName objName;
		Enumeration elements;

		elements = threadPools.elements();
		while (elements.hasMoreElements()) {
			objName = (ObjectName) elements.nextElement();
			if (objName.getKeyProperty("name").equals(poolId))
				return objName;
		}
		return null;
	}

	/**
	 * Always throws, so callers get message 1551 instead of connection data.
	 */
	public Collection<WJPConnectionInfo> getWJPConnectionInformations() throws JeusManagementException {
		throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1551));
	}
	
	public String getType() throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(webListenerInfoPermission);
		return type;
	}

	public static WebListenerMoInternal createMBean(String mBeanName, ObjectName parent, Object target, String _type)
			throws InstanceAlreadyExistsException {
		WebListenerMoInternal object = new WebListenerMoInternal(target, parent);
		// The type is set before registration, so getType already returns it once the MBean is
		// visible.
		object.setType(_type);
		return (WebListenerMoInternal) object.createMBean(mBeanName, "JeusService", parent, parentKeyMap,
				"WebListener");
	}

	protected String initPermissionName() {
		// For a parent permission name app and listener name L the result is app.webListener.L,
		// giving each listener its own permissions.
		J2EEManagedObjectMBean module = (J2EEManagedObjectMBean) ClientSideJMXUtility.getProxy(mbs, parentObjectName,
				J2EEManagedObjectMBean.class, false);
		String name = module.getPermissionName();
		name += ".webListener." + myNameString;
		return name;
	}

	@Override
	protected void makePermissions() {
		super.makePermissions();
		webListenerInfoPermission = PermissionMaker.makeResourcePermission(permissionName, "webListenerInfo");
		webListenerControlPermission = PermissionMaker.makeResourcePermission(permissionName, "webListenerControl");
	}

	public void setType(String _type) {
		type = _type;
	}

	@Override
	public void addChild(ObjectName pChild) {
		threadPools.add(pChild);
		super.addChild(pChild);
	}

	@Override
	public void removeChild(ObjectName pChild) {
		threadPools.remove(pChild);
		super.removeChild(pChild);
	}

	public int getPort() throws Exception {
		SecurityCommonService.checkPermissionWithRuntimeException(webListenerInfoPermission);
		return desc.getPort();
	}
	
	/**
	 * Unlike getPort this read performs no permission check.
	 */
	public boolean isSecure() {
		return desc.isSecure();
	}

	public int getpostdataReadTimeout() {
		SecurityCommonService.checkPermissionWithRuntimeException(webListenerInfoPermission);
		return desc.getPostdataReadTimeout();
	}

	public int getreadTimeout() {
		SecurityCommonService.checkPermissionWithRuntimeException(webListenerInfoPermission);
		return desc.getReadTimeout();
	}

	/**
	 * Always 0; the matching setter ignores its value.
	 */
	public long getreconnectTimeout() {
		return 0;
	}

	public void setpostdataReadTimeout(int value) {
		SecurityCommonService.checkPermissionWithRuntimeException(webListenerControlPermission);
		desc.setPostdataReadTimeout(value);
	}

	public void setreadTimeout(int value) {
		SecurityCommonService.checkPermissionWithRuntimeException(webListenerControlPermission);
		desc.setReadTimeout(value);
	}

	@Deprecated
	public void setreconnectTimeout(long value) {
	}

	// WebtobConnector only methods
	public void suspend() throws JeusException {
		// Suspends each thread pool manager of the connector in array order; each is cast to
		// WebtoBThreadPoolManager, and a JeusException from one pool stops the loop and reaches
		// the caller.
		if (target instanceof WebtoBConnector) {
			WebtoBConnector webtobConnector = (WebtoBConnector) target;
			ThreadPoolManager[] tpools = webtobConnector.getThreadPoolManager();
			for (ThreadPoolManager tpool : tpools) {
				WebtoBThreadPoolManager tpm = (WebtoBThreadPoolManager) tpool;
				tpm.suspend();
			}
		}
	}

	public void resume() {
		// Resumes each thread pool manager in array order, mirroring suspend.
		if (target instanceof WebtoBConnector) {
			WebtoBConnector webtobConnector = (WebtoBConnector) target;
			ThreadPoolManager[] tpools = webtobConnector.getThreadPoolManager();
			for (ThreadPoolManager tpool : tpools) {
				WebtoBThreadPoolManager tpm = (WebtoBThreadPoolManager) tpool;
				tpm.resume();
			}
		}
	}
}
