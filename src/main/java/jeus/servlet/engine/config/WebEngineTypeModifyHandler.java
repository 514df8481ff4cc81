package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.server.config.util.QueryFactory;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.MonitoringType;

/**
 * Handles changes to the web engine's own fields. The monitoring periods, the stack trace on
 * error pages and the default error page reach the running engine; the other fields are read
 * when the engine or a module starts, so they are only marked pending. Connections, virtual
 * hosts and the access log have observers of their own.
 */
public class WebEngineTypeModifyHandler extends AbstractModifyObserver implements ModifyHandler {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config.web");

	private static final String MONITORING = "monitoring";
	private static final String ATTACH_STACKTRACE_ON_ERROR = "attachStacktraceOnError";
	private static final String DEFAULT_ERROR_PAGE = "defaultErrorPage";

	public WebEngineTypeModifyHandler() {
		query = QueryFactory.getWebEngineQuery();
		queries = new String[] { MONITORING, ATTACH_STACKTRACE_ON_ERROR, DEFAULT_ERROR_PAGE, "sessionConfig",
				"encoding", "cookiePolicy", "responseHeader", "jspEngine", "properties", "asyncTimeoutMinThreads",
				"blockedUrlPatterns", "pipeline" };
	}

	@Override
	public void applyChanges(Observable observable, Map<String, Modify> changes) {
		WebContainerManager manager = WebContainer.getInstance().getContainerManager();
		ConfigurationChange engineChange = getObserverConfigurationChange(observable, null, null, null);
		for (Map.Entry<String, Modify> entry : changes.entrySet()) {
			if (THIS.equals(entry.getKey())) {
				continue;
			}
			Modify modify = entry.getValue();
			Object newValue = modify.getNewValue();
			ConfigurationChange change = getObserverChildConfigurationChange(engineChange, entry.getKey());
			if (MONITORING.equals(entry.getKey())) {
				// a removed element brings back the default periods
				MonitoringType monitoring = newValue != null ? (MonitoringType) newValue : new MonitoringType();
				manager.setMonitoringPeriod(monitoring.getCheckThreadPool(), 0);
				manager.setMonitoringPeriod(monitoring.getCheckSession(), 2);
				manager.setMonitoringPeriod(monitoring.getCheckClassReload(), 3);
				activate(modify, change);
			} else if (ATTACH_STACKTRACE_ON_ERROR.equals(entry.getKey())) {
				manager.getWebContainerDescriptor().setAttachStacktraceOnError(Boolean.TRUE.equals(newValue));
				activate(modify, change);
			} else if (DEFAULT_ERROR_PAGE.equals(entry.getKey()) && newValue != null) {
				try {
					manager.getWebContainerDescriptor().setDefaultErrorPage((String) newValue);
					activate(modify, change);
				} catch (DescriptorException e) {
					if (logger.isLoggable(JeusMessage_WebContainer0._1000_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1000_LEVEL, JeusMessage_WebContainer0._1000, e);
					}
					pending(modify, change);
				}
			} else {
				pending(modify, change);
			}
		}
	}
}
