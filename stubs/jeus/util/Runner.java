// Stand-in for the host server's license facts: an unlicensed trial installation, nothing changes that.
package jeus.util;

public final class Runner {
	private static final int TRIAL_CLIENTS = 5;
	/** An edition that gets only the stand-alone session manager. */
	private static final int TRIAL_EDITION = 1;

	private Runner() {
	}

	public static int getNumOfLicensedClient() {
		return TRIAL_CLIENTS;
	}

	public static int getLicenseEdition() {
		return TRIAL_EDITION;
	}
}
