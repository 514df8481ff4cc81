// Stand-in for the host security service's security domains: the thread's current domain.
package jeus.security.base;

public final class Domain {
    private static final ThreadLocal<String> currentDomain = new ThreadLocal<>();

    private Domain() {
    }

    public static void setCurrentDomain(String domainName) throws ServiceException {
        if (domainName == null) {
            throw new ServiceException("domain");
        }
        currentDomain.set(domainName);
    }

    public static String getCurrentDomain() {
        return currentDomain.get();
    }
}
