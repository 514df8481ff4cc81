// Stand-in for the host server's application properties, read from system properties.
package jeus.util.properties;

public final class JeusAppProperties {
	/** Extra options for compiling application classes such as JSP servlets (none by default). */
	public static final String APP_COMPILER_OPTION = System.getProperty("jeus.app.compileOption", "");

	private JeusAppProperties() {
	}
}
