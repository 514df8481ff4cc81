// Stand-in for the host's names of the deployment descriptor files and standard module locations.
package jeus.deploy.io;

public final class DescriptorConstants {
	public static final String WEB_INF = "WEB-INF";
	public static final String META_INF = "META-INF";
	public static final String WEB_DD_ENTRY = "WEB-INF/web.xml";
	public static final String WEB_FRAGMENT_DD_ENTRY = "META-INF/web-fragment.xml";
	public static final String WEB_JEUS_DD_ENTRY = "WEB-INF/jeus-web-dd.xml";
	public static final String WEB_INF_LIB_DIR = "WEB-INF/lib";
	public static final String WEB_INF_CLASSES_DIR = "WEB-INF/classes";
	public static final String META_INF_RESOURCES = "META-INF/resources";
	public static final String SERVLET_CONTAINER_INITIALIZER_SERVICE_FILE = "META-INF/services/javax.servlet.ServletContainerInitializer";
	public static final String PERSISTENCE_DD_ENTRY = "META-INF/persistence.xml";

	private DescriptorConstants() {
	}
}
