// Stand-in for the host security service's security domains: one domain serves every module, so a switch only checks the name.
package jeus.security.base;

public final class Domain {
    private Domain() {
    }

    public static void setCurrentDomain(String domainName) throws ServiceException {
        if (domainName == null) {
            throw new ServiceException("domain");
        }
    }
}
