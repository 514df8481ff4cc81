/*
 * Applies runtime edits of one virtual host's configuration to the running web container. update
 * compares the old and new virtual-host objects on five watched child fields and reads the stored
 * result object from the configuration root. It then handles each changed field: host names are
 * reconciled live against the managed VirtualHost and the manager's host-name map, access-log
 * fields go to an inner handler wrapped by ObserverFactory, and encoding, stack-trace and
 * properties changes are only marked pending. Values that are applied are also written into the
 * stored result object, so it tracks what is actually running.
 */
package jeus.servlet.engine.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;

import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.server.config.util.QueryFactory;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.VirtualHost;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.CommonLogFormatFormatter;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.VirtualHostType;

@SuppressWarnings("Duplicates")
public class VirtualHostTypeModifyObserver extends AbstractModifyObserver implements Observer<VirtualHostType> {

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config.web");

	private static final String ENABLED = "enable";
	private static final String FORMAT = "format";
	private static final String EXCLUDE_EXT = "excludeExt";
	private static final String ENABLE_HOST_NAME_LOOKUP = "enableHostNameLookup";
	private static final String USE_PARENT_HANDLERS = "useParentHandlers";
	private static final String LEVEL = "level";
	private static final String FILTER_CLASS = "filterClass";
	private static final String FORMATTER_PATTERN = "formatterPattern";
	private static final String HANDLER = "handler";
	private static final String ACCESS_LOG = "accessLog";
	private static final String HOST_NAME = "hostName";
	private static final String ENCODING = "encoding";
	private static final String ATTACH_STRACK_TRACE_ON_ERROR = "attachStacktraceOnError";
	private static final String PROPERTIES = "properties";
	
	/**
	 * Name of the watched virtual host; it builds the query and is used to look up the managed
	 * VirtualHost each time a change arrives.
	 */
	private final String virtualHostName;
	
	public VirtualHostTypeModifyObserver(String virtualHostName) {
		this.virtualHostName = virtualHostName;
		// The query locates this host's entry in the configuration tree, and queries lists the
		// child fields that trackingChanges compares.
		query = QueryFactory.getRelativeVirtualHostNameQuery(virtualHostName);
		queries = new String[] {
				ACCESS_LOG, 
				HOST_NAME, 
				ENCODING, 
				ATTACH_STRACK_TRACE_ON_ERROR,
				PROPERTIES
		};
	}

	public String getVirtualHostName() {
		return virtualHostName;
	}

	@Override
	public void update(Observable observable, VirtualHostType oldValue, VirtualHostType newValue) {
		
		// The map is keyed by the query names, so a field with no entry did not change and is
		// skipped in the loop below.
		Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());
		// resultJaxb is the stored virtual-host object, and it receives only the changes that are
		// applied live.
		VirtualHostType resultJaxb = (VirtualHostType) Utils.read(observable.getRootObject(), getQuery());
		
		ConfigurationChange virtualHostChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);
		for (String query : getQueries()) {
			Modify modify = changes.get(query);
			if (modify == null) continue;
			// Each field gets its own child change record under the virtual-host change, so fields
			// can end up activated or pending independently.
			ConfigurationChange childChange = getObserverChildConfigurationChange(virtualHostChange, query);
				if (ACCESS_LOG.equals(query)) {
					AccessLogType oldAccessLogType = (AccessLogType)modify.getOldValue();
					AccessLogType newAccessLogType = (AccessLogType)modify.getNewValue();
					// The inner modifier receives the whole old and new AccessLogType pair and
					// diffs it against its own field list; ObserverFactory turns it into an
					// Observer.
					Observer<AccessLogType> modifier = ObserverFactory.getObserver(new VirtualHostAccessLogTypeModifier(virtualHostName, resultJaxb, virtualHostChange));
					modifier.update(observable, oldAccessLogType, newAccessLogType);
					continue;
				} 
				if (HOST_NAME.equals(query)) {
					List<String> oldHostNames = (List<String>)modify.getOldValue();
					List<String> newHostNames = (List<String>)modify.getNewValue();
					
					// These are list differences by equals, so old [a, b] and new [b, c] give
					// removed [a] and added [c], and b is left untouched; removeAll also drops
					// every duplicate of a name.
					List<String> removedNames = new ArrayList<String>(oldHostNames);
					removedNames.removeAll(newHostNames);
					List<String> addedNames = new ArrayList<String>(newHostNames);
					addedNames.removeAll(oldHostNames);
					
					WebContainerManager webContainerManager = WebContainer.getInstance().getContainerManager();
					VirtualHost managedVirtualHost = webContainerManager.getManagedVirtualHost(virtualHostName);
					assert(managedVirtualHost != null);
					
					// Each added name is recorded on the host and mapped to this host in the
					// manager's host-name map.
					for (String hostName : addedNames) {
						managedVirtualHost.addHostName(hostName);
						webContainerManager.addVirtualHostToHostNameMap(hostName, managedVirtualHost);
					}
					
					for (String hostName : removedNames) {
						managedVirtualHost.removeHostName(hostName);
						webContainerManager.removeVirtualHostFromHostNameMap(hostName);
					}
					// The host-name change is marked activated because the two loops above have
					// already applied it to the running host.
					this.activate(modify, childChange);
					
					// The stored list is patched with the same differences rather than replaced,
					// which keeps any entries that did not change.
					resultJaxb.getHostName().removeAll(removedNames);
					resultJaxb.getHostName().addAll(addedNames);
					continue;
				} 
				// Encoding, attachStacktraceOnError and properties changes are recorded as pending
				// and nothing is changed on the running host.
				if (ENCODING.equals(query)) {
					this.pending(modify, childChange); // not reloadable
					continue;
				} 
				if (ATTACH_STRACK_TRACE_ON_ERROR.equals(query)) {
					this.pending(modify, childChange); // not reloadable
					continue;
				} 
				if (PROPERTIES.equals(query)) {
					this.pending(modify, childChange); // not reloadable
					continue;
				}
		}
	}
	
	/**
	 * Applies changed access-log fields to the host's live AccessLogger and records each field as
	 * activated or pending under the outer virtual-host change. Only activated values are copied
	 * into the stored AccessLogType.
	 */
	private class VirtualHostAccessLogTypeModifier implements ModifyHandler {
		
		private final String virtualHostName;
		private final AccessLogType resultJaxb;
		private final ConfigurationChange virtualHostChange;
		
		public VirtualHostAccessLogTypeModifier(String virtualHostName, VirtualHostType resultJaxb, ConfigurationChange virtualHostChange) {
			this.virtualHostName = virtualHostName;
			this.resultJaxb = resultJaxb.getAccessLog();
			this.virtualHostChange = virtualHostChange;
		}
		
		@Override
		public String getQuery() {
			// There is no query of its own because the outer update passes the old and new
			// AccessLogType in directly.
			return null;
		}
		
		@Override
		public String[] getQueries() {
			return new String[] {
					ENABLED,
					FORMAT,
					EXCLUDE_EXT,
					ENABLE_HOST_NAME_LOOKUP,
					USE_PARENT_HANDLERS,
					LEVEL,
					FILTER_CLASS,
					FORMATTER_PATTERN,
					HANDLER
			};
		}

		@Override
		public void applyChanges(Observable observable, Map<String, Modify> changes) {
			WebContainerManager webContainerManager = WebContainer.getInstance().getContainerManager();
			VirtualHost managedVirtualHost = webContainerManager.getManagedVirtualHost(virtualHostName);
			assert(managedVirtualHost != null);
			AccessLogger accessLogger = managedVirtualHost.getAccessLogger(false);
			
			for (Map.Entry<String, Modify> entry : changes.entrySet()) {
				Modify modify = entry.getValue();
				if (ENABLED.equals(entry.getKey())) {
					Boolean newValue = (Boolean)modify.getNewValue();
					accessLogger.setEnabled(newValue);
					ConfigurationChange configurationChange = getObserverChildConfigurationChange(virtualHostChange, entry.getKey());
					// The new value is recorded as both the requested value and the resulting
					// value, because the logger already uses it.
					configurationChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
					resultJaxb.setEnable(newValue);
				} else if (FORMAT.equals(entry.getKey())) {
					// Only a CommonLogFormatFormatter on the first handler can take a new pattern.
					// If the logger has no handlers, nothing is set on it, yet the change still
					// counts as activated and the stored format is updated.
					boolean isActivated = true; // activation is set by default
					String logPattern = (String)modify.getNewValue();
					Handler[] handlers = accessLogger.getHandlers();
					
					if (handlers.length > 0) {
						Formatter formatter = handlers[0].getFormatter();
						if (formatter instanceof CommonLogFormatFormatter) {
							// This reserved pattern value is not applied; the change stays pending
							// and a message is logged.
							if ("6deprecated".equals(logPattern)) {
								isActivated = false; // An exceptional part of activation.
								if (logger.isLoggable(JeusMessage_WebContainer0._1035_LEVEL)) {
									logger.log(JeusMessage_WebContainer0._1035_LEVEL, JeusMessage_WebContainer0._1035);
								} 
							} else {
								CommonLogFormatFormatter commonLogFormatFormatter = (CommonLogFormatFormatter)formatter;
								commonLogFormatFormatter.setPattern(logPattern);
							}
						} else {
							// Any other formatter type cannot take a pattern, so the change is
							// left pending.
							isActivated = false; // An exceptional part of activation.
							if (logger.isLoggable(JeusMessage_WebContainer0._1036_LEVEL)) {
								logger.log(JeusMessage_WebContainer0._1036_LEVEL, JeusMessage_WebContainer0._1036);
							} 
						}
					}
					ConfigurationChange configurationChange = getObserverChildConfigurationChange(virtualHostChange, entry.getKey());
					if (isActivated) {
						configurationChange.setActivated();
						resultJaxb.setFormat(logPattern);
					} else {
						configurationChange.setPending();
					}
				} else if (EXCLUDE_EXT.equals(entry.getKey())) {
					String newValue = (String)modify.getNewValue();
					accessLogger.setExcludeExtentions(newValue);
					ConfigurationChange configurationChange = getObserverChildConfigurationChange(virtualHostChange, entry.getKey());
					configurationChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
					resultJaxb.setExcludeExt(newValue);
				} else if (USE_PARENT_HANDLERS.equals(entry.getKey())) {
					Boolean newValue = (Boolean)modify.getNewValue(); 
					accessLogger.setUseParentHandlers(newValue);
					ConfigurationChange configurationChange = getObserverChildConfigurationChange(virtualHostChange, entry.getKey());
					configurationChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
					resultJaxb.setUseParentHandlers(newValue);
				} else if (ENABLE_HOST_NAME_LOOKUP.equals(entry.getKey())) {
					Boolean newValue = (Boolean)modify.getNewValue();
					Handler[] handlers = accessLogger.getHandlers();
					// Unlike FORMAT, this flag starts false, so a logger with no handlers leaves
					// the change pending.
					boolean isActivated = false;
					if (handlers.length > 0) {
						Formatter formatter = handlers[0].getFormatter();
						if (formatter instanceof CommonLogFormatFormatter) {
							CommonLogFormatFormatter commonLogFormatFormatter = (CommonLogFormatFormatter)formatter;
							commonLogFormatFormatter.setResolveHosts(newValue);
							isActivated = true;
						} else {
							if (logger.isLoggable(JeusMessage_WebContainer0._1036_LEVEL)) {
								logger.log(JeusMessage_WebContainer0._1036_LEVEL, JeusMessage_WebContainer0._1036);
							} 
						}
					}
					ConfigurationChange configurationChange = getObserverChildConfigurationChange(virtualHostChange, entry.getKey());
					if (isActivated) {
						configurationChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
						resultJaxb.setEnableHostNameLookup(newValue);
					} else {
						// A pending change records the old value as the effective one, and the
						// stored object keeps it.
						configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
					}
				} else {
					// The "_this_" key is skipped without any record. Every other remaining key
					// (level, filterClass, formatterPattern, handler) falls through to here and is
					// only marked pending.
					if ("_this_".equals(entry.getKey())) continue;
					ConfigurationChange configurationChange = getObserverChildConfigurationChange(virtualHostChange, entry.getKey());
					configurationChange.setPending();
				}
			}
		}
	}
}
