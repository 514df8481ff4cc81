/*
 * Observes one Tmax connector's configuration. Like the HTTP listener observer, it passes the
 * common web listener settings to the base class, where thread pool changes apply live and the
 * rest become pending. Changes are then tracked again with TMAX_TYPE_SUB, and each of these
 * fourteen connector-specific settings that changed is marked pending under the same
 * ConfigurationChange. These settings include the connection type, port, server group and server
 * names, dispatcher config class, read timeout, reconnect interval and count, address and version,
 * server type, XA resource class, and backup address and port. None of the connector-specific
 * values is applied to a running connection.
 */
package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.CommonWebConnectionType;
import jeus.xml.binding.jeusDD.TmaxConnectorType;

public class TmaxConnectorTypeModifyObserver extends CommonWebListenerTypeModifyObserver
        implements Observer<TmaxConnectorType> {
    private static final String CONNECTION_TYPE = "connectionType";

    private static final String PORT = "port";

    private static final String SERVER_GROUP_NAME = "serverGroupName";

    private static final String SERVER_NAME = "serverName";

    private static final String TMAX_ADDRESS = "tmaxAddress";

    private static final String TMAX_VERSION = "tmaxVersion";

    private static final String SERVERTYPE = "serverType";

    private static final String XARESOURCE_CLASS = "xaresourceClass";

    private static final String TMAX_BACKUP_ADDRESS = "tmaxBackupAddress";

    private static final String TMAX_BACKUP_PORT = "tmaxBackupPort";

    private static final String RECONNECT_INTERVAL = "reconnectInterval";

    private static final String RECONNECT_COUNT_FOR_BACKUP = "reconnectCountForBackup";

    private static final String READ_TIMEOUT = "readTimeout";

    private static final String DISPATCHER_CONFIG_CLASS = "dispatcherConfigClass";

    private static final String[] TMAX_TYPE_SUB = new String[] { CONNECTION_TYPE, PORT, SERVER_GROUP_NAME, SERVER_NAME,
            DISPATCHER_CONFIG_CLASS, READ_TIMEOUT, RECONNECT_INTERVAL, RECONNECT_COUNT_FOR_BACKUP, TMAX_ADDRESS,
            TMAX_VERSION, SERVERTYPE, XARESOURCE_CLASS, TMAX_BACKUP_ADDRESS, TMAX_BACKUP_PORT };

    public TmaxConnectorTypeModifyObserver(String name) {
        super(name);
        // This query locates the connector in the result configuration and prefixes the thread
        // pool handler's query.
        this.query = QueryFactory.getTmaxConnectorQuery(name);
    }

    @Override
    public void update(Observable observable, TmaxConnectorType oldValue, TmaxConnectorType newValue) {
        // tracking changes with all sub queries.
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

        // Here the result element is read as CommonWebConnectionType, unlike the HTTP observer's
        // CommonWebListenerType.
        CommonWebConnectionType resultJaxb = (CommonWebConnectionType) Utils.read(observable.getRootObject(),
                getQuery());
        // get configuration change of Tmax connector.
        ConfigurationChange commonWebListenerChange = getObserverConfigurationChange(observable, oldValue, newValue,
                resultJaxb);

        // Common settings go first; only a thread pool change among them touches the running
        // pools.
        super.updateCommonWebListenerType(changes, commonWebListenerChange, observable);

        // sub elements of TmaxConnector
        changes = trackingChanges(oldValue, newValue, TMAX_TYPE_SUB);

        ConfigurationChange configurationChange;
        // For example, changing only readTimeout and tmaxBackupPort produces two pending child
        // changes, and unchanged keys are skipped.
        for (String tmaxQuery : TMAX_TYPE_SUB) {
            Modify modify = changes.get(tmaxQuery);
            if (modify == null) {
                continue;
            }

            configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, tmaxQuery);
            configurationChange.setPending();
        }
    }
}
