package jeus.servlet.engine;

import java.nio.charset.StandardCharsets;

/**
 * Builds the page sent for an admin request while the administration context is still starting:
 * it asks the browser to request the same address again after a few seconds.
 */
public class WaitingPageBuilder {
	private static final int REFRESH_SECONDS = 3;

	public byte[] build() {
		StringBuilder page = new StringBuilder();
		page.append("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n")
				.append("<HTML>\r\n\t<HEAD>\r\n")
				.append("\t\t<META HTTP-EQUIV=\"Refresh\" CONTENT=\"").append(REFRESH_SECONDS).append("\">\r\n")
				.append("\t\t<TITLE>Starting</TITLE>\r\n")
				.append("\t</HEAD>\r\n\t<BODY>\r\n\t\t<P>Starting ...</P>\r\n\t</BODY>\r\n</HTML>");
		return page.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
