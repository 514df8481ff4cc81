// Stand-in for the host server's ids of its own system applications.
package jeus.util.server.constants;

public enum SystemAppID {
	WEBADMIN("webadmin"), JSONCOMMAND("jsoncommand");

	public final String id;

	SystemAppID(String id) {
		this.id = id;
	}
}
