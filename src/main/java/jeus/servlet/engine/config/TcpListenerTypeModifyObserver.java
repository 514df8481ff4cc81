package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.CommonWebListenerType;
import jeus.xml.binding.jeusDD.TcpListenerType;

/**
 * Handles changes to one TCP listener. The shared fields go through the base class, so its thread
 * pool follows the new sizes at once; the TCP-specific fields, the dispatcher config class among
 * them, are only marked pending.
 */
public class TcpListenerTypeModifyObserver extends CommonWebListenerTypeModifyObserver
        implements Observer<TcpListenerType> {
    private static final String CONNECTION_TYPE = "connectionType";

    private static final String SERVER_LISTENER_REF = "serverListenerRef";

    private static final String SERVER_ACCESS_CONTROL = "serverAccessControl";

    private static final String ALLOWED_SERVER = "allowedServer";

    private static final String DISPATCHER_CONFIG_CLASS = "dispatcherConfigClass";

    private static final String[] TCP_TYPE_SUB = new String[] { CONNECTION_TYPE, SERVER_LISTENER_REF, SERVER_ACCESS_CONTROL, ALLOWED_SERVER, DISPATCHER_CONFIG_CLASS };

    public TcpListenerTypeModifyObserver(String name) {
        super(name);
        this.query = QueryFactory.getTcpListenerQuery(name);
    }

    @Override
    public void update(Observable observable, TcpListenerType oldValue, TcpListenerType newValue) {
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

        CommonWebListenerType resultJaxb = (CommonWebListenerType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange listenerChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

        // the limits stay pending, the thread pool reaches the running pools
        super.updateCommonWebListenerType(changes, listenerChange, observable);

        changes = trackingChanges(oldValue, newValue, TCP_TYPE_SUB);
        for (String subQuery : TCP_TYPE_SUB) {
            Modify modify = changes.get(subQuery);
            if (modify != null) {
                // bound when the listener is created: applies after a restart
                pending(modify, getObserverChildConfigurationChange(listenerChange, subQuery));
            }
        }
    }
}
