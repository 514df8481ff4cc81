package jeus.servlet.jsp.compiler.oldparser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.jasper.JasperException;
import org.apache.jasper.compiler.ErrorDispatcher;
import org.apache.jasper.compiler.JspUtil;
import org.apache.tomcat.util.descriptor.tld.TagFileXml;
import org.apache.tomcat.util.descriptor.tld.TagXml;
import org.apache.tomcat.util.descriptor.tld.TaglibXml;
import org.apache.tomcat.util.descriptor.tld.TldParser;
import org.apache.tomcat.util.descriptor.tld.TldResourcePath;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import jeus.servlet.jsp.JspEngineException;

/**
 * A tag library descriptor read from its .tld file, or the implicit one of a tag directory, with
 * the TagInfo and TagFileInfo objects built from it.
 */
final class TLDInfo {
	private final TaglibXml xml;
	private final String displayName;
	private final String smallIcon;
	private final String largeIcon;

	private TLDInfo(TaglibXml xml, String displayName, String smallIcon, String largeIcon) {
		this.xml = xml;
		this.displayName = displayName;
		this.smallIcon = smallIcon;
		this.largeIcon = largeIcon;
	}

	/**
	 * The library of a taglib uri: the TLD tldMap maps it to, else the application resource at
	 * that path (META-INF/taglib.tld inside it for a .jar).
	 */
	static TLDInfo load(ServletContext context, Map<String, TldResourcePath> tldMap, String uri) throws IOException, SAXException {
		TldResourcePath path = tldMap != null ? tldMap.get(uri) : null;
		if (path == null) {
			String resource = uri.startsWith("/") ? uri : "/" + uri; //$NON-NLS-1$ //$NON-NLS-2$
			URL url = context.getResource(resource);
			if (url == null)
				throw new FileNotFoundException(uri);
			path = resource.endsWith(".jar") ? new TldResourcePath(url, resource, "META-INF/taglib.tld") : new TldResourcePath(url, resource); //$NON-NLS-1$ //$NON-NLS-2$
		}
		TaglibXml xml = new TldParser(true, false, true).parse(path);
		// The taglib's own display name and icons are not kept by TaglibXml.
		try (InputStream in = path.openStream()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
			Element icon = child(root, "icon"); //$NON-NLS-1$
			Element icons = icon != null ? icon : root;
			return new TLDInfo(xml, text(child(root, "display-name")), text(child(icons, "small-icon")), text(child(icons, "large-icon"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(((Element) n).getTagName()))
				return (Element) n;
		}
		return null;
	}

	private static String text(Element e) {
		return e == null ? null : e.getTextContent().trim();
	}

	/** The implicit library of the .tag and .tagx files of a tag directory. */
	static TLDInfo forTagDir(ServletContext context, String tagdir) {
		TaglibXml xml = new TaglibXml();
		xml.setTlibVersion("1.0"); //$NON-NLS-1$
		xml.setJspVersion("2.0"); //$NON-NLS-1$
		xml.setShortName(tagdir.substring(tagdir.lastIndexOf('/', tagdir.length() - 2) + 1).replace("/", "")); //$NON-NLS-1$ //$NON-NLS-2$
		Set<String> paths = context.getResourcePaths(tagdir);
		for (String p : paths != null ? paths : Set.<String>of()) {
			if (p.endsWith(".tag") || p.endsWith(".tagx")) { //$NON-NLS-1$ //$NON-NLS-2$
				TagFileXml file = new TagFileXml();
				file.setName(p.substring(p.lastIndexOf('/') + 1, p.lastIndexOf('.')));
				file.setPath(p);
				xml.addTagFile(file);
			}
		}
		return new TLDInfo(xml, null, null, null);
	}

	String getInfo() {
		return xml.getInfo();
	}

	String getJspversion() {
		return xml.getJspVersion();
	}

	String getShortname() {
		return xml.getShortName();
	}

	String getTlibversion() {
		return xml.getTlibVersion();
	}

	String getURN() {
		return xml.getUri();
	}

	String getDisplayName() {
		return displayName;
	}

	String getSmallIcon() {
		return smallIcon;
	}

	String getLargeIcon() {
		return largeIcon;
	}

	TagInfo[] getTagInfo(TagLibraryInfo tli) throws JspEngineException {
		List<TagXml> tags = xml.getTags();
		TagInfo[] result = new TagInfo[tags.size()];
		for (int i = 0; i < result.length; i++) {
			TagXml t = tags.get(i);
			TagExtraInfo tei = t.getTeiClass() == null ? null : (TagExtraInfo) newInstance(t.getTeiClass());
			result[i] = new TagInfo(t.getName(), t.getTagClass(), t.getBodyContent(), t.getInfo(), tli, tei,
					t.getAttributes().toArray(new TagAttributeInfo[0]), t.getDisplayName(), t.getSmallIcon(), t.getLargeIcon(),
					t.getVariables().toArray(new TagVariableInfo[0]), t.hasDynamicAttributes());
		}
		return result;
	}

	/** Each tag file's TagInfo names the handler class Jasper compiles the file to; its attributes are the handler's setters. */
	TagFileInfo[] getTagFileInfo(TagLibraryInfo tli) throws JspEngineException {
		List<TagFileXml> files = xml.getTagFiles();
		TagFileInfo[] result = new TagFileInfo[files.size()];
		for (int i = 0; i < result.length; i++) {
			TagFileXml f = files.get(i);
			try {
				String handler = JspUtil.getTagHandlerClassName(f.getPath(), xml.getUri(), new ErrorDispatcher(false));
				result[i] = new TagFileInfoImpl(f.getName(), f.getPath(), new TagInfo(f.getName(), handler, TagInfo.BODY_CONTENT_SCRIPTLESS,
						f.getInfo(), tli, null, new TagAttributeInfo[0], f.getDisplayName(), f.getSmallIcon(), f.getLargeIcon(), null));
			} catch (JasperException e) {
				throw new JspEngineException(f.getPath(), e);
			}
		}
		return result;
	}

	/** The library's validator, created and initialized; one whose class cannot be made fails every page. */
	TagLibraryValidatorWrapper getTagLibraryValidator() {
		if (xml.getValidator() == null)
			return null;
		TagLibraryValidatorWrapper validator = new TagLibraryValidatorWrapper(xml.getValidator().getValidatorClass(),
				new HashMap(xml.getValidator().getInitParams()));
		try {
			validator.init();
		} catch (JspEngineException e) {
			// logged by init; validate then reports the failure for each page
		}
		return validator;
	}

	FunctionInfo[] getFunctions() {
		return xml.getFunctions().toArray(new FunctionInfo[0]);
	}

	private static Object newInstance(String className) throws JspEngineException {
		try {
			return Thread.currentThread().getContextClassLoader().loadClass(className).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new JspEngineException(className, e);
		}
	}
}
