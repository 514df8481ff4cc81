// Stand-in for the host server's license check: an unlicensed trial installation, nothing changes that.
package jeus.util;

public final class LicenseUtil {
	/** The trial license type, one that limits the number of clients. */
	private static final int TRIAL_LICENSE_TYPE = 4;

	private LicenseUtil() {
	}

	public static int getLicenseType() {
		return TRIAL_LICENSE_TYPE;
	}
}
