// Stand-in for the host's record of one managed bean (@javax.annotation.ManagedBean) of a module.
package jeus.container.managedbean;

import jeus.container.namingenv.NamingEnvironment;

/** No naming service runs, so binding only marks the bean as bound. */
public class ManagedBeanInfo {
    private final Class<?> beanClass;
    private final NamingEnvironment namingEnvironment;
    private volatile boolean bound;

    ManagedBeanInfo(Class<?> beanClass, NamingEnvironment namingEnvironment) {
        this.beanClass = beanClass;
        this.namingEnvironment = namingEnvironment;
    }

    /** The environment of the module that holds the bean. */
    public NamingEnvironment getNamingEnvironment() {
        return namingEnvironment;
    }

    public void bindManagedBean(boolean rebind) {
        bound = true;
    }

    public void unbindManagedBean() {
        bound = false;
    }

    /** Managed beans here declare no interceptors of their own beyond their class, so there is none to set up. */
    public void initInterceptors() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ManagedBeanInfo && beanClass == ((ManagedBeanInfo) o).beanClass;
    }

    @Override
    public int hashCode() {
        return beanClass.hashCode();
    }
}
