package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.CommonWebConnectionType;
import jeus.xml.binding.jeusDD.WebtobConnectorType;

/**
 * Handles changes to one WebtoB connector. The shared limits go through the base class. The
 * connector's own fields, its fixed-size thread pool among them, shape the connections registered
 * with the web server, so they are only marked pending.
 */
public class WebtobConnectorTypeModifyObserver extends CommonWebListenerTypeModifyObserver
        implements Observer<WebtobConnectorType> {
    private static final String[] WEBTOB_TYPE_SUB = new String[] { "connectionType", "readTimeout",
            "reconnectInterval", "reconnectCountForBackup", "registrationId", "wjpVersion", "networkAddress",
            "domainSocketAddress", "hthCount", "requestPrefetch", "sendBufferSize", "receiveBufferSize", "secure",
            THREAD_POOL, "webtobBackup" };

    public WebtobConnectorTypeModifyObserver(String name) {
        super(name);
        this.query = QueryFactory.getWebtobConnectorQuery(name);
    }

    /**
     * The shared fields without the thread pool, which is not the listeners' kind here.
     */
    @Override
    public String[] getQueries() {
        return new String[]{OUTPUT_BUFFER_SIZE, POSTDATA_READ_TIMEOUT, MAX_POST_SIZE, MAX_PARAMETER_COUNT,
                MAX_HEADER_COUNT, MAX_HEADER_SIZE, MAX_QUERY_STRING_SIZE};
    }

    @Override
    public void update(Observable observable, WebtobConnectorType oldValue, WebtobConnectorType newValue) {
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

        CommonWebConnectionType resultJaxb = (CommonWebConnectionType) Utils.read(observable.getRootObject(),
                getQuery());
        ConfigurationChange connectorChange = getObserverConfigurationChange(observable, oldValue, newValue,
                resultJaxb);

        super.updateCommonWebListenerType(changes, connectorChange, observable);

        changes = trackingChanges(oldValue, newValue, WEBTOB_TYPE_SUB);
        for (String subQuery : WEBTOB_TYPE_SUB) {
            Modify modify = changes.get(subQuery);
            if (modify != null) {
                pending(modify, getObserverChildConfigurationChange(connectorChange, subQuery));
            }
        }
    }
}
