package jeus.servlet.management;

import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObjectSupport;

/**
 * The representative MBean of a web module: it stays registered across a graceful redeployment
 * and forwards every call to the WebModuleInternal of the module version in service, given
 * through setRealMBeanReference.
 */
public class WebModuleInternalDelegate extends J2EEManagedObjectSupport implements WebModuleInternalDelegateMBean {
    private volatile WebModuleInternal realMBeanRef;

    public WebModuleInternalDelegate(ObjectName parent) {
        super(parent);
    }

    public void setRealMBeanReference(WebModuleInternal realMBeanRef) {
        this.realMBeanRef = realMBeanRef;
    }

    @Override
    protected String initPermissionName() {
        return realMBeanRef.initPermissionName();
    }

    @Override
    public String getdeploymentDescriptor() {
        return realMBeanRef.getdeploymentDescriptor();
    }

    @Override
    public String getserver() {
        return realMBeanRef.getserver();
    }

    @Override
    public String[] getservlets() {
        return realMBeanRef.getservlets();
    }
}
