/*
 * Observes one HTTP listener's configuration. The base class handles the common listener settings:
 * thread pool changes take effect live and the rest become pending. Each changed HTTP-only setting
 * (connection type, server listener reference, server access control, allowed server and http2) is
 * then marked pending. Changes are tracked twice, once with the common queries and once with
 * HTTP_TYPE_SUB, and both sets land under the same listener ConfigurationChange.
 */
package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.CommonWebListenerType;
import jeus.xml.binding.jeusDD.HttpListenerType;

public class HttpListenerTypeModifyObserver extends CommonWebListenerTypeModifyObserver
        implements Observer<HttpListenerType> {
    private static final String CONNECTION_TYPE = "connectionType";

    private static final String SERVER_LISTENER_REF = "serverListenerRef";

    private static final String SERVER_ACCESS_CONTROL = "serverAccessControl";

    private static final String ALLOWED_SERVER = "allowedServer";

    private static final String HTTP2 = "http2";

    private static final String[] HTTP_TYPE_SUB = new String[] { CONNECTION_TYPE, SERVER_LISTENER_REF,
            SERVER_ACCESS_CONTROL, ALLOWED_SERVER, HTTP2 };

    public HttpListenerTypeModifyObserver(String name) {
        super(name);
        // This query locates the listener in the result configuration and prefixes the thread pool
        // handler's query.
        this.query = QueryFactory.getHttpListenerQuery(name);
    }

    @Override
    public void update(Observable observable, HttpListenerType oldValue, HttpListenerType newValue) {
        // tracking changes with all sub queries.
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

        // Here the result element is read as CommonWebListenerType.
        CommonWebListenerType resultJaxb = (CommonWebListenerType) Utils.read(observable.getRootObject(), getQuery());

        // get configuration change of HTTP listener.
        ConfigurationChange commonWebListenerChange = getObserverConfigurationChange(observable, oldValue, newValue,
                resultJaxb);

        // Common settings go first, with the change map built from the base class queries.
        super.updateCommonWebListenerType(changes, commonWebListenerChange, observable);

        // sub elements of HttpListener
        changes = trackingChanges(oldValue, newValue, HTTP_TYPE_SUB);

        ConfigurationChange configurationChange;
        // None of these five settings is applied to the running listener; each changed one only
        // becomes a pending child change.
        for (String httpQuery : HTTP_TYPE_SUB) {
            Modify modify = changes.get(httpQuery);
            if (modify == null) {
                continue;
            }

            configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, httpQuery);
            configurationChange.setPending();
        }
    }
}
