package jeus.servlet.management;

import javax.management.ObjectName;

import jeus.management.ClientSideJMXUtility;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.servlet.engine.Context;

/**
 * The MBean of a deployed web module. Its servlet MBeans are registered as its children.
 */
public class WebModuleInternal extends J2EEDeployedObject implements WebModuleInternalMBean {
    private volatile Context context;
    private volatile String webContainerManagerObjectName;

    public WebModuleInternal(ObjectName parent) {
        super(parent);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The name of the web engine MBean the module is monitored under. */
    public String getWebContainerManagerObjectName() {
        return webContainerManagerObjectName;
    }

    public void setWebContainerManagerObjectName(String objectName) {
        this.webContainerManagerObjectName = objectName;
    }

    @Override
    public String[] getservlets() {
        return getChildren().stream().map(ObjectName::getCanonicalName).toArray(String[]::new);
    }

    /**
     * The permission name of the parent plus "." and this module's name; it is the root of the
     * permission names of the module's servlets.
     */
    @Override
    protected String initPermissionName() {
        if (parentObjectName == null) {
            return myNameString;
        }
        J2EEManagedObjectMBean parent = (J2EEManagedObjectMBean) ClientSideJMXUtility.getProxy(mbs, parentObjectName,
                J2EEManagedObjectMBean.class, false);
        return parent.getPermissionName() + "." + myNameString;
    }
}
