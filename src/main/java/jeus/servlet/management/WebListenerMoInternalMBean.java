package jeus.servlet.management;

import java.util.Collection;

import javax.management.ObjectName;

import jeus.management.JeusManagementException;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.servlet.WJPConnectionInfo;
import jeus.util.JeusException;

/**
 * Management interface of a web listener or connector: its thread pools, type, port and
 * timeouts, and suspend/resume of a connector.
 */
public interface WebListenerMoInternalMBean extends J2EEManagedObjectMBean {

    String[] getThreadPools() throws Exception;

    ObjectName getPoolByName(String poolId);

    Collection<WJPConnectionInfo> getWJPConnectionInformations() throws JeusManagementException;

    String getType() throws Exception;

    int getPort() throws Exception;

    boolean isSecure();

    int getpostdataReadTimeout();

    int getreadTimeout();

    long getreconnectTimeout();

    void setpostdataReadTimeout(int value);

    void setreadTimeout(int value);

    void setreconnectTimeout(long value);

    void suspend() throws JeusException;

    void resume();
}
