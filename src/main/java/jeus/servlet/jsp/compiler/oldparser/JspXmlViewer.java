package jeus.servlet.jsp.compiler.oldparser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.tagext.PageData;

import jeus.servlet.jsp.JspEngineException;

/**
 * Builds the XML view of a page in standard syntax (JSP.10.1), element by element as the parsers
 * record them, and has the page's tag libraries validate it.
 */
public class JspXmlViewer {
	private final StringBuilder body = new StringBuilder();
	private final Map<String, String> namespaces = new LinkedHashMap<>();
	private final Vector<TagLibraryInfoImpl> libraries = new Vector<>();

	public void addExpression(JspReader reader, Mark start, Mark stop) {
		element("jsp:expression", reader.getChars(start, stop)); //$NON-NLS-1$
	}

	/** start to stop is the body of a jsp:text element, already XML. */
	public void addText(JspReader reader, Mark start, Mark stop) {
		body.append("<jsp:text>").append(reader.getChars(start, stop)).append("</jsp:text>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void addForward(JspReader reader, Mark start, Mark stop) {
		addTag(new String(reader.getChars(start, stop)));
	}

	public void addGetProperty(JspReader reader, Mark start, Mark stop) {
		addTag(new String(reader.getChars(start, stop)));
	}

	/**
	 * An action's tags as written, "&" escaped (standard syntax has no references) and
	 * request-time attribute values turned into "%= ... %".
	 */
	void addTag(String tag) {
		body.append(tag.replace("&", "&amp;").replace("<%=", "%=").replace("%>", "%")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	void addCharData(char[] data) {
		element("jsp:text", data); //$NON-NLS-1$
	}

	private void element(String name, char[] data) {
		String text = new String(data).replace("]]>", "]]]]><![CDATA[>"); //$NON-NLS-1$ //$NON-NLS-2$
		body.append('<').append(name).append("><![CDATA[").append(text).append("]]></").append(name).append('>'); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A directive (attribute values are Vectors); a taglib becomes a namespace of jsp:root. */
	public void addDirective(String name, Hashtable attrs) {
		if ("taglib".equals(name)) { //$NON-NLS-1$
			Vector prefix = (Vector) attrs.get("prefix"), uri = (Vector) attrs.get("uri"), tagdir = (Vector) attrs.get("tagdir"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (prefix != null)
				namespaces.put((String) prefix.get(0), uri != null ? (String) uri.get(0) : "urn:jsptagdir:" + (tagdir == null ? "" : tagdir.get(0))); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		body.append("<jsp:directive.").append(name); //$NON-NLS-1$
		for (Object key : attrs.keySet())
			body.append(' ').append(key).append("=\"").append(String.valueOf(((Vector) attrs.get(key)).get(0)).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		body.append("/>"); //$NON-NLS-1$
	}

	public void addTagLibraryInfo(TagLibraryInfoImpl tli) {
		libraries.add(tli);
	}

	public PageData getPageData() {
		StringBuilder doc = new StringBuilder("<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\""); //$NON-NLS-1$
		for (Map.Entry<String, String> ns : namespaces.entrySet())
			doc.append(" xmlns:").append(ns.getKey()).append("=\"").append(ns.getValue()).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
		doc.append('>').append(body).append("</jsp:root>"); //$NON-NLS-1$
		final byte[] bytes = doc.toString().getBytes(StandardCharsets.UTF_8);
		return new PageData() {
			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream(bytes);
			}
		};
	}

	/** Each tag library the page uses validates the page's XML view. */
	public void validate() throws JspEngineException {
		if (libraries.isEmpty())
			return;
		PageData page = getPageData();
		for (TagLibraryInfoImpl tli : libraries)
			tli.validate(page);
	}
}
