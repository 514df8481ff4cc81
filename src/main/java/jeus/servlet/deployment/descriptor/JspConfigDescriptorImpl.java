/*
 * Keeps a web module's jsp-config as two lists filled by addTaglib and addJspPropertyGroup, and
 * exposes them through the servlet API's JspConfigDescriptor interface. Each list getter returns a
 * fresh ArrayList, so callers can change what they get without touching the stored entries.
 * mergeWith appends another instance's entries after this one's, so earlier declarations stay
 * first. Taglib is a fixed pair of URI and location. PropertyGroup keeps each setting as the raw
 * declared string and leaves interpretation to whoever reads it.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.descriptor.JspPropertyGroupDescriptor;
import javax.servlet.descriptor.TaglibDescriptor;

/**
 * The jsp-config of a web module: its taglib entries and JSP property groups, in declaration
 * order. A property of a group that is not declared is null.
 */
public class JspConfigDescriptorImpl implements JspConfigDescriptor, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Taglib entries in the order added; the same uri added twice stays as two entries, since
	 * nothing here removes duplicates.
	 */
	private final List<TaglibDescriptor> taglibs = new ArrayList<>();

	private final List<JspPropertyGroupDescriptor> jspPropertyGroups = new ArrayList<>();

	@Override
	public Collection<TaglibDescriptor> getTaglibs() {
		// Returns a new list on each call, so a caller that adds or removes entries leaves this
		// jsp-config unchanged; the TaglibDescriptor objects inside are shared.
		return new ArrayList<>(taglibs);
	}

	@Override
	public Collection<JspPropertyGroupDescriptor> getJspPropertyGroups() {
		// Copied the same way, but the groups in the copy are the stored objects, so calling their
		// setters changes this jsp-config.
		return new ArrayList<>(jspPropertyGroups);
	}

	public void addTaglib(String uri, String location) {
		taglibs.add(new Taglib(uri, location));
	}

	public void addJspPropertyGroup(PropertyGroup group) {
		// Stored by reference: setter calls on the group after it is added still show up through
		// getJspPropertyGroups.
		jspPropertyGroups.add(group);
	}

	/** Appends the entries of another jsp-config, e.g. of a web fragment. */
	void mergeWith(JspConfigDescriptorImpl other) {
		// A null other adds nothing, and the self check keeps a merge with itself from doubling
		// every entry.
		if (other != null && other != this) {
			// The other's entries go after this one's, e.g. taglibs [a] merged with [b, c] give
			// [a, b, c]; the entries are shared, not copied.
			taglibs.addAll(other.taglibs);
			jspPropertyGroups.addAll(other.jspPropertyGroups);
		}
	}

	private static class Taglib implements TaglibDescriptor, Serializable {
		private static final long serialVersionUID = 1L;
		private final String uri;
		private final String location;

		Taglib(String uri, String location) {
			this.uri = uri;
			this.location = location;
		}

		@Override
		public String getTaglibURI() {
			return uri;
		}

		@Override
		public String getTaglibLocation() {
			return location;
		}
	}

	/** One jsp-property-group; the setters take the values as declared. */
	public static class PropertyGroup implements JspPropertyGroupDescriptor, Serializable {
		private static final long serialVersionUID = 1L;
		private final List<String> urlPatterns = new ArrayList<>();
		private final List<String> includePreludes = new ArrayList<>();
		private final List<String> includeCodas = new ArrayList<>();
		/**
		 * The string settings are stored exactly as passed, without trimming or parsing, so a
		 * value such as " true" or "8kb" reaches the reader unchanged.
		 */
		private String elIgnored;
		private String pageEncoding;
		private String scriptingInvalid;
		private String isXml;
		private String deferredSyntaxAllowedAsLiteral;
		private String trimDirectiveWhitespaces;
		private String defaultContentType;
		private String buffer;
		private String errorOnUndeclaredNamespace;

		@Override
		public Collection<String> getUrlPatterns() {
			// A copy, like the other list getters, so url patterns can only be added through
			// addUrlPattern.
			return new ArrayList<>(urlPatterns);
		}

		public void addUrlPattern(String urlPattern) {
			urlPatterns.add(urlPattern);
		}

		@Override
		public Collection<String> getIncludePreludes() {
			return new ArrayList<>(includePreludes);
		}

		public void addIncludePrelude(String path) {
			includePreludes.add(path);
		}

		@Override
		public Collection<String> getIncludeCodas() {
			return new ArrayList<>(includeCodas);
		}

		public void addIncludeCoda(String path) {
			includeCodas.add(path);
		}

		@Override
		public String getElIgnored() {
			return elIgnored;
		}

		public void setElIgnored(String elIgnored) {
			this.elIgnored = elIgnored;
		}

		@Override
		public String getPageEncoding() {
			return pageEncoding;
		}

		public void setPageEncoding(String pageEncoding) {
			this.pageEncoding = pageEncoding;
		}

		@Override
		public String getScriptingInvalid() {
			return scriptingInvalid;
		}

		public void setScriptingInvalid(String scriptingInvalid) {
			this.scriptingInvalid = scriptingInvalid;
		}

		@Override
		public String getIsXml() {
			return isXml;
		}

		public void setIsXml(String isXml) {
			this.isXml = isXml;
		}

		@Override
		public String getDeferredSyntaxAllowedAsLiteral() {
			return deferredSyntaxAllowedAsLiteral;
		}

		public void setDeferredSyntaxAllowedAsLiteral(String value) {
			this.deferredSyntaxAllowedAsLiteral = value;
		}

		@Override
		public String getTrimDirectiveWhitespaces() {
			return trimDirectiveWhitespaces;
		}

		public void setTrimDirectiveWhitespaces(String value) {
			this.trimDirectiveWhitespaces = value;
		}

		@Override
		public String getDefaultContentType() {
			return defaultContentType;
		}

		public void setDefaultContentType(String defaultContentType) {
			this.defaultContentType = defaultContentType;
		}

		@Override
		public String getBuffer() {
			return buffer;
		}

		public void setBuffer(String buffer) {
			this.buffer = buffer;
		}

		@Override
		public String getErrorOnUndeclaredNamespace() {
			return errorOnUndeclaredNamespace;
		}

		public void setErrorOnUndeclaredNamespace(String value) {
			this.errorOnUndeclaredNamespace = value;
		}
	}
}
