// Stand-in for the host's managed-object base: registers the object as an MBean on the platform MBeanServer under a JSR-77 style name.
package jeus.management.j2ee;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.util.logging.JeusLogger;

public abstract class J2EEManagedObjectSupport implements J2EEManagedObject {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.management");

	/** Every registered managed object by its name; a parent learns of its children through it. */
	protected static final Map<ObjectName, J2EEManagedObjectSupport> parentKeyMap = new ConcurrentHashMap<>();

	protected final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	protected final ObjectName parentObjectName;
	protected ObjectName objectName;
	protected String myNameString;
	protected String permissionName;
	protected ResourcePermission getstatsPermission;
	private Map<ObjectName, J2EEManagedObjectSupport> registry;
	private final Set<ObjectName> children = new CopyOnWriteArraySet<>();

	protected J2EEManagedObjectSupport(ObjectName parent) {
		this.parentObjectName = parent;
	}

	/**
	 * Names this object j2eeType=type,name=name plus the parent's keys (the parent's own type
	 * becomes a key holding its name), registers it, builds its permissions and tells the parent.
	 */
	public J2EEManagedObject createMBean(String name, String j2eeType, ObjectName parent,
			Map<ObjectName, J2EEManagedObjectSupport> registry, String jeusType) throws InstanceAlreadyExistsException {
		this.myNameString = name;
		this.registry = registry;
		Hashtable<String, String> keys = new Hashtable<>();
		String domain = mbs.getDefaultDomain();
		if (parent != null) {
			domain = parent.getDomain();
			keys.putAll(parent.getKeyPropertyList());
			keys.remove("j2eeType");
			keys.remove("name");
			keys.remove(JMXUtility.JEUS_TYPE);
			if (parent.getKeyProperty("j2eeType") != null) {
				keys.put(parent.getKeyProperty("j2eeType"), parent.getKeyProperty("name"));
			}
		}
		keys.put("j2eeType", j2eeType);
		keys.put("name", name.matches(".*[,=:\"*?\\n].*") ? ObjectName.quote(name) : name);
		if (jeusType != null) {
			keys.put(JMXUtility.JEUS_TYPE, jeusType);
		}
		try {
			objectName = new ObjectName(domain, keys);
			try {
				mbs.registerMBean(this, objectName);
			} catch (NotCompliantMBeanException e) {
				mbs.registerMBean(new StandardMBean(this, J2EEManagedObjectMBean.class), objectName);
			}
		} catch (InstanceAlreadyExistsException e) {
			throw e;
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
		registry.put(objectName, this);
		try {
			permissionName = initPermissionName();
		} catch (Exception e) {
			// the parent may answer no permission name (e.g. a delegate without its target yet)
			permissionName = name;
		}
		makePermissions();
		J2EEManagedObjectSupport parentObject = parent == null ? null : registry.get(parent);
		if (parentObject != null) {
			parentObject.addChild(objectName);
		}
		return this;
	}

	public void destroyMBean() {
		if (objectName == null) {
			return;
		}
		try {
			mbs.unregisterMBean(objectName);
		} catch (JMException ignored) {
		}
		registry.remove(objectName);
		J2EEManagedObjectSupport parentObject = parentObjectName == null ? null : registry.get(parentObjectName);
		if (parentObject != null) {
			parentObject.removeChild(objectName);
		}
	}

	protected abstract String initPermissionName() throws JMXManagerException;

	protected void makePermissions() {
		getstatsPermission = PermissionMaker.makeResourcePermission(permissionName, "getstats");
	}

	public void addChild(ObjectName child) {
		children.add(child);
	}

	public void removeChild(ObjectName child) {
		children.remove(child);
	}

	public Set<ObjectName> getChildren() {
		return children;
	}

	/** The stand-in keeps no JSR-77 state: start and stop change nothing. */
	public void start() {
	}

	public void stop() {
	}

	public ObjectName getObjectName() {
		return objectName;
	}

	public String getobjectName() {
		return objectName == null ? null : objectName.getCanonicalName();
	}

	public String getPermissionName() {
		return permissionName;
	}

	public boolean isstateManageable() {
		return true;
	}

	public boolean isstatisticsProvider() {
		return true;
	}

	public boolean iseventProvider() {
		return false;
	}
}
