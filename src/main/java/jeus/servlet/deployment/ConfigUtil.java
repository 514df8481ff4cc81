package jeus.servlet.deployment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.OrderingDescriptor;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebFragmentXmlJaxbHelper;
import jeus.servlet.deployment.descriptor.WebXmlJaxbHelper;
import jeus.servlet.logger.AccessHandlerFactory;
import jeus.servlet.logger.AccessLogFormatter;
import jeus.servlet.logger.AccessLogger;
import jeus.util.logging.FileHandler;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.j2ee.WebFragmentType;
import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.WebCommonLogType;

/**
 * Reads the standard web descriptors of a module, orders its web fragments, and sets up the
 * access and user loggers from their configuration.
 */
public class ConfigUtil implements ConfigConstants {

	/** Prefix of the loggers a web module's user log goes to. */
	public static final String USER_LOGGER_NAME = "jeus.webuser";

	/**
	 * Reads the web.xml of a module. The path is the module's document base, whose
	 * WEB-INF/web.xml is read over its WEB-INF/jeus_jspmap.xml when there is one; for a system
	 * config it is the container's config folder holding a web.xml that stands in for the
	 * module's.
	 */
	public static WebAppDescriptor readWebAppDescriptor(String configPath, boolean isSystemConfig)
			throws IOException, JAXBException, SAXException, DescriptorException {
		WebAppDescriptor webAppDescriptor = new WebAppDescriptor();
		if (!isSystemConfig) {
			WebAppType jspMap = readWebApp(new File(configPath, JSP_MAP_XML));
			if (jspMap != null) {
				webAppDescriptor = WebXmlJaxbHelper.configureWeb(jspMap);
			}
		}
		WebAppType webApp = readWebApp(new File(configPath, isSystemConfig ? SYSTEM_WEB_XML : WEB_XML));
		return webApp == null ? webAppDescriptor : WebXmlJaxbHelper.configureWeb(webApp, webAppDescriptor);
	}

	private static WebAppType readWebApp(File file) throws IOException, JAXBException, SAXException {
		if (!file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			return (WebAppType) new WebDeploymentDescriptorFile().getDeploymentDescriptor(in);
		}
	}

	/**
	 * Reads the META-INF/web-fragment.xml of a library jar; null when it has none. An invalid
	 * fragment stops the deployment.
	 */
	public static WebAppDescriptor readWebFragmentDescriptor(AbstractArchive jarArchive)
			throws IOException, JAXBException, StartingException {
		int slash = WEB_FRAGMENT_XML.indexOf('/');
		WebDeploymentDescriptorFile file = new WebDeploymentDescriptorFile(WEB_FRAGMENT_XML.substring(0, slash),
				WEB_FRAGMENT_XML.substring(slash + 1));
		try {
			WebFragmentType fragment = (WebFragmentType) file.getDeploymentDescriptor(jarArchive);
			return fragment == null ? null : WebFragmentXmlJaxbHelper.convertFromJaxb(fragment);
		} catch (SAXException | DescriptorException e) {
			throw new StartingException(jarArchive + "!" + WEB_FRAGMENT_XML, e);
		}
	}

	/**
	 * Orders web fragments by their relative orderings (servlet specification 8.2.2): named
	 * after/before constraints first, then before-others and after-others, and otherwise the
	 * order they were found in. A cycle stops the deployment.
	 */
	public static List<WebAppDescriptor> sortWebFragments(List<WebAppDescriptor> webFragments) throws StartingException {
		int n = webFragments.size();
		Map<String, Integer> indexByName = new HashMap<>();
		for (int i = 0; i < n; i++) {
			String name = webFragments.get(i).getName();
			if (name != null) {
				indexByName.put(name, i);
			}
		}
		List<Set<Integer>> successors = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			successors.add(new LinkedHashSet<>());
		}
		for (int i = 0; i < n; i++) {
			OrderingDescriptor ordering = webFragments.get(i).getOrderingDescriptor();
			if (ordering == null) {
				continue;
			}
			Set<Integer> named = new LinkedHashSet<>();
			for (String after : ordering.getAfterNames()) {
				Integer j = indexByName.get(after);
				if (j != null && j != i) {
					successors.get(j).add(i);
					named.add(j);
				}
			}
			for (String before : ordering.getBeforeNames()) {
				Integer j = indexByName.get(before);
				if (j != null && j != i) {
					successors.get(i).add(j);
					named.add(j);
				}
			}
			for (int j = 0; j < n; j++) {
				if (j == i || named.contains(j)) {
					continue;
				}
				OrderingDescriptor other = webFragments.get(j).getOrderingDescriptor();
				if (ordering.isBeforeOthers() && (other == null || !other.isBeforeOthers())) {
					successors.get(i).add(j);
				}
				if (ordering.isAfterOthers() && (other == null || !other.isAfterOthers())) {
					successors.get(j).add(i);
				}
			}
		}
		int[] inDegree = new int[n];
		for (Set<Integer> next : successors) {
			for (int j : next) {
				inDegree[j]++;
			}
		}
		List<WebAppDescriptor> sorted = new ArrayList<>(n);
		boolean[] done = new boolean[n];
		while (sorted.size() < n) {
			int pick = -1;
			for (int i = 0; i < n && pick < 0; i++) {
				if (!done[i] && inDegree[i] == 0) {
					pick = i;
				}
			}
			if (pick < 0) {
				StringBuilder cycle = new StringBuilder(ORDERING);
				for (int i = 0; i < n; i++) {
					if (!done[i]) {
						cycle.append(' ').append(webFragments.get(i).getName());
					}
				}
				throw new StartingException(cycle.toString());
			}
			done[pick] = true;
			sorted.add(webFragments.get(pick));
			for (int j : successors.get(pick)) {
				inDegree[j]--;
			}
		}
		return sorted;
	}

	/**
	 * Sets up the access logger of the engine (virtual host name null) or of a virtual host from
	 * its access-log configuration. Without one the logger is disabled.
	 */
	public static AccessLogger configureAccessLog(AccessLogType accessLogType, String virtualHostName)
			throws Exception {
		String name = AccessLogger.ACCESS_LOGGER_NAME + (virtualHostName == null ? "" : "." + virtualHostName);
		AccessLogger accessLogger = AccessLogger.getLogger(name);
		if (accessLogType == null) {
			accessLogger.setEnabled(false);
			return accessLogger;
		}
		accessLogger.setEnabled(accessLogType.getEnable());
		Formatter formatter = AccessLogFormatter.getAccessFormatter(accessLogType.getFormat(),
				accessLogType.getEnableHostNameLookup());
		FileHandler handler = AccessHandlerFactory.handlerFactory.createFileHandler(formatter);
		try {
			configureLogger(accessLogger.getInnerLogger(), accessLogType, formatter, handler);
		} catch (IOException e) {
			accessLogger.setFailedOpenFile(true);
			throw e;
		}
		if (accessLogType.getExcludeExt() != null) {
			accessLogger.setExcludeExtentions(accessLogType.getExcludeExt());
		}
		return accessLogger;
	}

	/**
	 * Sets up the logger a web module's application log goes to (ServletContext.log), named after
	 * the virtual host (null for the default one) and the context; null when none is configured.
	 */
	public static JeusLogger configureWebDDUserLog(WebCommonLogType logType, String virtualHostName, String contextName)
			throws Exception {
		if (logType == null) {
			return null;
		}
		String name = USER_LOGGER_NAME + (virtualHostName == null ? "" : "." + virtualHostName) + "." + contextName;
		JeusLogger logger = JeusLogger.getLogger(name);
		configureLogger(logger, logType, new PatternFormatter(logType.getFormatterPattern()), new FileHandler());
		return logger;
	}

	/**
	 * Applies level, parent handlers, filter class and file handler of a log configuration. The
	 * handlers a previous configuration left on the logger are closed and removed.
	 */
	private static void configureLogger(Logger logger, WebCommonLogType logType, Formatter formatter,
			FileHandler handler) throws Exception {
		for (Handler old : logger.getHandlers()) {
			logger.removeHandler(old);
			old.close();
		}
		logger.setLevel(Level.parse(logType.getLevel().trim().toUpperCase()));
		logger.setUseParentHandlers(logType.getUseParentHandlers());
		if (logType.getFilterClass() != null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> filterClass = Class.forName(logType.getFilterClass().trim(), true,
					loader == null ? ConfigUtil.class.getClassLoader() : loader);
			logger.setFilter((Filter) filterClass.getDeclaredConstructor().newInstance());
		}
		FileHandlerType fileHandlerType = logType.getHandler() == null ? null : logType.getHandler().getFileHandler();
		if (fileHandlerType != null && fileHandlerType.getFileName() != null) {
			handler.setFormatter(formatter);
			if (fileHandlerType.getEncoding() != null) {
				handler.setEncoding(fileHandlerType.getEncoding());
			}
			handler.setFile(fileHandlerType.getFileName(), fileHandlerType.getAppend());
			logger.addHandler(handler);
		}
	}

	/**
	 * Formats a user log record with a java.util.Formatter pattern over the arguments of
	 * SimpleFormatter (date, source, logger, level, message, thrown); without a pattern it is
	 * SimpleFormatter's layout.
	 */
	private static class PatternFormatter extends SimpleFormatter {
		private final String pattern;

		PatternFormatter(String pattern) {
			this.pattern = pattern;
		}

		@Override
		public synchronized String format(LogRecord record) {
			if (pattern == null) {
				return super.format(record);
			}
			String thrown = "";
			if (record.getThrown() != null) {
				java.io.StringWriter sw = new java.io.StringWriter();
				record.getThrown().printStackTrace(new java.io.PrintWriter(sw));
				thrown = sw.toString();
			}
			String source = record.getSourceClassName() == null ? record.getLoggerName()
					: record.getSourceClassName() + (record.getSourceMethodName() == null ? "" : " " + record.getSourceMethodName());
			return String.format(pattern, new java.util.Date(record.getMillis()), source, record.getLoggerName(),
					record.getLevel().getLocalizedName(), formatMessage(record), thrown);
		}
	}
}
