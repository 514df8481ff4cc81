package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.Ajp13ListenerType;
import jeus.xml.binding.jeusDD.CommonWebListenerType;

/**
 * Handles changes to one AJP13 listener. The shared fields go through the base class, so its
 * thread pool follows the new sizes at once; the AJP13-specific fields are only marked pending.
 */
public class Ajp13ListenerTypeModifyObserver extends CommonWebListenerTypeModifyObserver
        implements Observer<Ajp13ListenerType> {
    private static final String CONNECTION_TYPE = "connectionType";

    private static final String SERVER_LISTENER_REF = "serverListenerRef";

    private static final String SERVER_ACCESS_CONTROL = "serverAccessControl";

    private static final String ALLOWED_SERVER = "allowedServer";

    private static final String[] AJP13_TYPE_SUB = new String[] { CONNECTION_TYPE, SERVER_LISTENER_REF, SERVER_ACCESS_CONTROL, ALLOWED_SERVER };

    public Ajp13ListenerTypeModifyObserver(String name) {
        super(name);
        this.query = QueryFactory.getAjp13ListenerQuery(name);
    }

    @Override
    public void update(Observable observable, Ajp13ListenerType oldValue, Ajp13ListenerType newValue) {
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

        CommonWebListenerType resultJaxb = (CommonWebListenerType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange listenerChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

        // the limits stay pending, the thread pool reaches the running pools
        super.updateCommonWebListenerType(changes, listenerChange, observable);

        changes = trackingChanges(oldValue, newValue, AJP13_TYPE_SUB);
        for (String subQuery : AJP13_TYPE_SUB) {
            Modify modify = changes.get(subQuery);
            if (modify != null) {
                // bound when the listener is created: applies after a restart
                pending(modify, getObserverChildConfigurationChange(listenerChange, subQuery));
            }
        }
    }
}
