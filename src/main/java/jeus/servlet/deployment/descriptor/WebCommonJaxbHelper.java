/*
 * Reads the shared web-app elements from a list of JAXB elements, choosing what to do from each
 * element's local name, and adds them to a WebCommonDescriptor: session config, MIME mappings,
 * welcome files, error pages and taglibs. The jsp-config element is also written into the web app
 * descriptor's JspConfigDescriptorImpl, which is created on first use. The WebCommonDescriptor
 * already on the web app descriptor is reused, or a new one is made, and the caller must store the
 * returned one. Elements with any other local name are skipped.
 */
package jeus.servlet.deployment.descriptor;

import java.util.List;

import javax.xml.bind.JAXBElement;

import jeus.servlet.deployment.ConfigConstants;
import jeus.xml.binding.j2ee.CookieConfigType;
import jeus.xml.binding.j2ee.ErrorPageType;
import jeus.xml.binding.j2ee.JspConfigType;
import jeus.xml.binding.j2ee.JspPropertyGroupType;
import jeus.xml.binding.j2ee.MimeMappingType;
import jeus.xml.binding.j2ee.PathType;
import jeus.xml.binding.j2ee.SessionConfigType;
import jeus.xml.binding.j2ee.TaglibType;
import jeus.xml.binding.j2ee.TrackingModeType;
import jeus.xml.binding.j2ee.TrueFalseType;
import jeus.xml.binding.j2ee.UrlPatternType;
import jeus.xml.binding.j2ee.WelcomeFileListType;

/**
 * Reads the elements that web.xml, web-fragment.xml and the container's common descriptor share
 * and that the context applies layer by layer: session-config, mime-mapping, welcome-file-list,
 * error-page and jsp-config.
 */
public class WebCommonJaxbHelper implements ConfigConstants {

	/**
	 * Adds the common elements of the list to the descriptor's WebCommonDescriptor and returns it.
	 * The jsp-config also becomes the descriptor's JspConfigDescriptorImpl.
	 */
	public static WebCommonDescriptor configWebCommon(List<?> listFromJaxb, WebAppDescriptor webAppDescriptor)
			throws DescriptorException {
		// A descriptor that is already attached is reused, so a second pass adds to it. A new one
		// is only returned and is not attached here.
		WebCommonDescriptor common = webAppDescriptor.getWebCommonDescriptor();
		if (common == null) {
			common = new WebCommonDescriptor();
		}
		for (Object entry : listFromJaxb) {
			// Every list entry is cast to a JAXBElement, so an entry of any other type throws
			// ClassCastException.
			JAXBElement<?> element = (JAXBElement<?>) entry;
			String local = element.getName().getLocalPart();
			Object value = element.getValue();
			if (SESSION_CONFIG.equals(local)) {
				configSession((SessionConfigType) value, common);
			} else if (MIME_MAPPING.equals(local)) {
				MimeMappingType mime = (MimeMappingType) value;
				// addMimeMapping uses put, so an extension that is declared again replaces the
				// earlier MIME type.
				common.addMimeMapping(WebXmlJaxbHelper.text(mime.getExtension()), WebXmlJaxbHelper.text(mime.getMimeType()));
			} else if (WELCOME_FILE_LIST.equals(local)) {
				for (String welcomeFile : ((WelcomeFileListType) value).getWelcomeFile()) {
					// Null or blank entries are dropped. The rest are trimmed before they are
					// added, so "index.jsp " and "index.jsp" become one entry because
					// addWelcomeFile skips duplicates.
					if (welcomeFile != null && !welcomeFile.trim().isEmpty()) {
						common.addWelcomeFile(welcomeFile.trim());
					}
				}
			} else if (ERROR_PAGE.equals(local)) {
				ErrorPageType errorPage = (ErrorPageType) value;
				String location = WebXmlJaxbHelper.text(errorPage.getLocation());
				// An error-code takes precedence over an exception-type. The code is stored in its
				// string form, so 404 becomes the key "404".
				if (errorPage.getErrorCode() != null && errorPage.getErrorCode().getValue() != null) {
					common.addErrorPage(errorPage.getErrorCode().getValue().toString(), location);
				} else if (errorPage.getExceptionType() != null) {
					common.addErrorPage(WebXmlJaxbHelper.text(errorPage.getExceptionType()), location);
				} else {
					// the default error page serves every exception without a page of its own
					common.getErrorPages().putIfAbsent(Throwable.class.getName(), location);
				}
			} else if (JSP_CONFIG.equals(local)) {
				configJsp((JspConfigType) value, common, webAppDescriptor);
			}
		}
		return common;
	}

	private static void configSession(SessionConfigType sessionConfig, WebCommonDescriptor common)
			throws DescriptorException {
		// The flag is set even for an empty session-config, so mergeWith will not take a
		// fragment's session config.
		common.setSessionConfigDeclared();
		// The timeout is set only when it is present. Otherwise isSetSessionTimeout stays false
		// and getSessionTimeout returns 0.
		if (sessionConfig.getSessionTimeout() != null && sessionConfig.getSessionTimeout().getValue() != null) {
			common.setSessionTimeout(sessionConfig.getSessionTimeout().getValue().intValue());
		}
		for (TrackingModeType mode : sessionConfig.getTrackingMode()) {
			// Tracking modes go into a set, so a repeated mode collapses to one entry.
			common.addSessionTrackingMode(WebXmlJaxbHelper.text(mode));
		}
		CookieConfigType cookie = sessionConfig.getCookieConfig();
		if (cookie != null) {
			// Each cookie-config replaces the whole earlier cookie descriptor. Name and domain are
			// set even when they are null, while the other attributes are set only when present
			// and otherwise keep the SessionCookieDescriptor defaults.
			SessionCookieDescriptor cookieDesc = new SessionCookieDescriptor();
			cookieDesc.setCookieName(WebXmlJaxbHelper.text(cookie.getName()));
			cookieDesc.setDomain(WebXmlJaxbHelper.text(cookie.getDomain()));
			if (cookie.getPath() != null) {
				cookieDesc.setPath(WebXmlJaxbHelper.text(cookie.getPath()));
			}
			if (cookie.getComment() != null) {
				cookieDesc.setComment(WebXmlJaxbHelper.text(cookie.getComment()));
			}
			if (cookie.getHttpOnly() != null) {
				cookieDesc.setHttpOnly(cookie.getHttpOnly().isValue());
			}
			if (cookie.getSecure() != null) {
				cookieDesc.setSecure(cookie.getSecure().isValue());
			}
			if (cookie.getMaxAge() != null && cookie.getMaxAge().getValue() != null) {
				cookieDesc.setMaxAge(cookie.getMaxAge().getValue().intValue());
			}
			common.setSessionCookieDescriptor(cookieDesc);
		}
	}

	private static void configJsp(JspConfigType jspConfig, WebCommonDescriptor common, WebAppDescriptor webAppDescriptor) {
		// The JSP config is attached before it is filled, so a later call finds it and adds to it.
		JspConfigDescriptorImpl jspDesc = webAppDescriptor.getJspConfigDescriptor();
		if (jspDesc == null) {
			jspDesc = new JspConfigDescriptorImpl();
			webAppDescriptor.setJspConfigDescriptor(jspDesc);
		}
		for (TaglibType taglib : jspConfig.getTaglib()) {
			String uri = WebXmlJaxbHelper.text(taglib.getTaglibUri());
			String location = WebXmlJaxbHelper.text(taglib.getTaglibLocation());
			// Each taglib is recorded in two places: in the common descriptor, which mergeWith
			// layers, and in the JSP config.
			common.addTagLib(uri, location);
			jspDesc.addTaglib(uri, location);
		}
		for (JspPropertyGroupType groupType : jspConfig.getJspPropertyGroup()) {
			JspConfigDescriptorImpl.PropertyGroup group = new JspConfigDescriptorImpl.PropertyGroup();
			for (UrlPatternType urlPattern : groupType.getUrlPattern()) {
				// Each URL pattern is trimmed before it is added to the group.
				group.addUrlPattern(urlPattern.getValue().trim());
			}
			// bool gives null for an absent element, so the group can tell "not declared" apart
			// from "false".
			group.setElIgnored(bool(groupType.getElIgnored()));
			group.setPageEncoding(WebXmlJaxbHelper.text(groupType.getPageEncoding()));
			group.setScriptingInvalid(bool(groupType.getScriptingInvalid()));
			group.setIsXml(bool(groupType.getIsXml()));
			for (PathType prelude : groupType.getIncludePrelude()) {
				group.addIncludePrelude(WebXmlJaxbHelper.text(prelude));
			}
			for (PathType coda : groupType.getIncludeCoda()) {
				group.addIncludeCoda(WebXmlJaxbHelper.text(coda));
			}
			group.setDeferredSyntaxAllowedAsLiteral(bool(groupType.getDeferredSyntaxAllowedAsLiteral()));
			group.setTrimDirectiveWhitespaces(bool(groupType.getTrimDirectiveWhitespaces()));
			group.setDefaultContentType(WebXmlJaxbHelper.text(groupType.getDefaultContentType()));
			group.setBuffer(WebXmlJaxbHelper.text(groupType.getBuffer()));
			group.setErrorOnUndeclaredNamespace(bool(groupType.getErrorOnUndeclaredNamespace()));
			jspDesc.addJspPropertyGroup(group);
		}
	}

	/**
	 * Gives "true" or "false", or null when the element is absent.
	 */
	private static String bool(TrueFalseType value) {
		return value == null ? null : String.valueOf(value.isValue());
	}
}
