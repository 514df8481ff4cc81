// Stand-in for the host security service's Kerberos login module: names the service principal.
package jeus.security.impl.login;

public final class KerberosSharedStateLoginModule {
    private KerberosSharedStateLoginModule() {
    }

    /** The JDK's Kerberos principal setting (sun.security.krb5.principal), or null. */
    public static String getServicePrincipalName() {
        return System.getProperty("sun.security.krb5.principal");
    }
}
