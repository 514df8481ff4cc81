/*
 * Scans for tag library descriptors. When this context's SCAN_TLD_EXCEPT_WEBINF property is on, it
 * runs only the platform, jsp-config and jar scans, in that order, in place of the full base-class
 * scan.
 */
package jeus.servlet.jsp.tld;

import java.io.IOException;

import jeus.servlet.engine.Context;
import jeus.servlet.property.WebProperties;

import org.apache.jasper.servlet.TldScanner;
import org.xml.sax.SAXException;

public class JeusTldScanner extends TldScanner {
	private final Context context;

	public JeusTldScanner(Context context, boolean namespaceAware, boolean validation, boolean blockExternal) {
		super(context, namespaceAware, validation, blockExternal);
		// Kept so that scan() can read this context's properties each time it runs.
		this.context = context;
	}

	@Override
	public void scan() throws IOException, SAXException {
		WebProperties properties = context.getContextProperties();
		if (properties.SCAN_TLD_EXCEPT_WEBINF.value) {
			scanPlatform();
			scanJspConfig();
			scanJars();
		} else {
			super.scan();
		}
	}
}
